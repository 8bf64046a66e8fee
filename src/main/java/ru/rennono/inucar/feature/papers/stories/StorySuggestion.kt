package ru.rennono.inucar.feature.papers.stories

import java.time.Instant
import ru.rennono.inucar.feature.papers.documents.PaperAttachment

/** A suggested story page, with its source and the facts to fill it with. */
data class StorySuggestion(
    val source: SuggestionSource,
    val date: Instant,
    val title: String,
    val facts: String,
    val price: Long?,
    val mileage: Long?,
    val before: PaperAttachment?,
    val after: PaperAttachment?,
    val swatch: String? = null,
) {
    /** The shot the card shows: the after if there is one, else the before. */
    val cover: PaperAttachment? get() = after ?: before
}

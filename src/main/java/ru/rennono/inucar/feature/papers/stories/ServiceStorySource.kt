package ru.rennono.inucar.feature.papers.stories

import java.time.Instant

/**
 * Событие журнала, подставляемое как источник истории: номер, список
 * работ, заметка, место, пробег и стоимость.
 */
data class ServiceStorySource(
    val source: SuggestionSource,
    val date: Instant,
    val number: Int,
    val works: List<String>,
    val note: String,
    val place: String,
    val mileage: Long?,
    val cost: Long?,
)

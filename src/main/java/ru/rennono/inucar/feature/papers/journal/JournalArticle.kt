package ru.rennono.inucar.feature.papers.journal

import java.time.Instant
import okhttp3.HttpUrl

/**
 * One journal entry in the mobile view-model.
 *
 * [image], [sourceUrl] and [channelUrl] are already-parsed `HttpUrl`s. [published] is the parsed
 * publication instant. [why] and [poll] are optional.
 */
data class JournalArticle(
    val id: String,
    val published: Instant,
    /** UI category label. */
    val category: String,
    val title: String,
    val summary: String,
    /** The article body text. */
    val body: String,
    /** Reading time estimate in minutes. */
    val readingMinutes: Int,
    val image: HttpUrl?,
    /** Display name of the original source; may be null. */
    val sourceName: String?,
    val sourceUrl: HttpUrl?,
    val channelUrl: HttpUrl?,
    val pinned: Boolean,
    /** Optional provenance note; null when absent. */
    val verification: String?,
    val why: String?,
    val poll: JournalPoll?,
    val topics: Set<NewsTopic>,
    val engagement: NewsEngagement?,
) {
    /** Composed `(sourceName, sourceUrl)` view — null when the name is blank or either side is missing. */
    val source: JournalSource?
        get() = sourceName?.takeIf(String::isNotBlank)
            ?.let { name -> sourceUrl?.let { url -> JournalSource(name, url) } }
}

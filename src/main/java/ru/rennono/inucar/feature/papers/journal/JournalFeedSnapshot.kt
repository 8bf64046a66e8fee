/*
 * Serializable record of saved feed bodies, with an optional ETag and a save time.
 */
package ru.rennono.inucar.feature.papers.journal

import kotlinx.serialization.Serializable

@Serializable
data class JournalFeedSnapshot(
    val bodies: List<String>,
    val etag: String? = null,
    val savedAtMillis: Long? = null,
)

/*
 * A fetch result is either bytes with an optional ETag, or a 304 not-modified marker.
 */
package ru.rennono.inucar.feature.papers.journal

sealed interface JournalHttpResponse {
    data class Payload(val bytes: ByteArray, val etag: String?) : JournalHttpResponse
    data object NotModified : JournalHttpResponse
}

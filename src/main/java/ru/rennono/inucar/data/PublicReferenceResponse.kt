/*
 * Result of a reference fetch: either a new body with its ETag, digest and version, or no change.
 */
package ru.rennono.inucar.data

sealed interface PublicReferenceResponse {
    data class Updated(val body: ByteArray, val etag: String, val hash: String, val version: Long) : PublicReferenceResponse
    data object NotModified : PublicReferenceResponse
}

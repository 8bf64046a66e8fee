/*
 * Reference fetch result: unchanged, or a new body with its etag and hash.
 */
package ru.rennono.inucar.feature.tryon

sealed interface TryOnReferenceResponse {
    data object NotModified : TryOnReferenceResponse
    data class Data(
        val body: ByteArray,
        val etag: String,
        val hash: String,
    ) : TryOnReferenceResponse
}

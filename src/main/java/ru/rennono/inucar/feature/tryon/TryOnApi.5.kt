/*
 * Talks to the try-on backend in two ways: it fetches named reference catalogs with ETag
 * revalidation, and it uploads a JPEG and a JSON look as a multipart render request. submit takes
 * the account's session from checkOwner and sends the request. If the server answers 401, it
 * refreshes the session under accountMutex and sends one more request with the new token.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class TryOnApi(
) {
    /**
     * Lets only one submit on this instance refresh a session at a time; refreshSession is given
     * the token that was rejected.
     */
    private val accountMutex = Mutex()

    private class Session(
        val owner: String,
        val token: String,
    )

    /**
     * Fetches a reference catalog, revalidating against [etag] when one is given.
     */
    suspend fun referenceCatalog(name: String, etag: String?): TryOnReferenceResponse {
        // Names outside tryOnReferenceNames throw IllegalArgumentException before any request is
        // made.
        require(name in tryOnReferenceNames)
        val request = Request.Builder()
            .url(endpoint("public/reference/$name"))
            .header("Accept", "application/json")
            .apply { if (etag != null) header("If-None-Match", etag) }
            .build()
        return executeResponse(request) { response ->
            when (response.code) {
                200 -> {
                    // The catalog body is read with a limit of 4194304 bytes (4 MiB).
                    val body = response.boundedBody(4194304)
                    // If either the ETag or the SHA-256 header is missing, checkNotNull throws
                    // IllegalStateException and no data is returned.
                    TryOnReferenceResponse.Data(
                        body = body,
                        eTag = checkNotNull(response.header("ETag")),
                        sha256 = checkNotNull(response.header("X-Incar-Reference-SHA256")),
                    )
                }
                // The server can only answer 304 when an If-None-Match header was sent.
                304 -> TryOnReferenceResponse.NotModified
                else -> throw TryOnHttpError(response.code, null)
            }
        }
    }

    suspend fun submit(operation: PendingTryOn, source: File): RenderJob {
        // Only operations with no job id that are not paused can be submitted.
        require(operation.jobId == null && !operation.paused)
        // The file must be 1 to 8388607 bytes long, so an empty file or one of exactly 8 MiB is
        // rejected.
        require(source.length() in (1L until 8388608L))
        // A studio render first makes a wallet call and fails if studioRendersLeft is null.
        if (operation.studioCarId != null && wallet(operation.accountId).studioRendersLeft == null) {
            throw TryOnStudioUnavailable()
        }
        val look = tryOnJson.encodeToString(TryOnLook.serializer(), operation.look)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("sourceImage", "source.jpg", source.asRequestBody(jpegType))
            .addFormDataPart("look", null, look.toRequestBody(jsonType))
            .build()

        // Each attempt is built from the same body and Idempotency-Key, and only the bearer token
        // changes.
        fun renderRequest(token: String) = Request.Builder()
            .url(endpoint("renders"))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("Idempotency-Key", operation.key)
            .apply {
                if (operation.studioCarId != null) {
                    header("X-InUCar-Studio", "1")
                }
            }
            .post(body)
            .build()

        val original = checkOwner(operation.accountId)
        try {
            // The response is read with a 1 MiB limit.
            val bytes = execute(renderRequest(original.token), 1048576)
            return tryOnJson.decodeFromString(RenderEnvelope.serializer(), bytes.decodeToString()).job
        } catch (error: TryOnHttpError) {
            when {
                // Statuses 400, 402, 413, 415 and 422 become TryOnSubmissionRejected, other
                // non-401 errors are rethrown, and a 401 goes on to the refresh below.
                error.status in listOf(400, 402, 413, 415, 422) -> throw TryOnSubmissionRejected(error)
                error.status != 401 -> throw error
            }
        }
        // The session was rejected: refresh it under the account lock and retry once.
        val replacement = accountMutex.withLock {
            refreshSession(operation.accountId, original.token)
        }
        // This is the single retry: a second 401 is rethrown as it is.
        return try {
            val bytes = execute(renderRequest(replacement.token), 1048576)
            tryOnJson.decodeFromString(RenderEnvelope.serializer(), bytes.decodeToString()).job
        } catch (error: TryOnHttpError) {
            when {
                error.status in listOf(400, 402, 413, 415, 422) -> throw TryOnSubmissionRejected(error)
                else -> throw error
            }
        }
    }

    private companion object {
        val jsonType = "application/json".toMediaType()
        val jpegType = "image/jpeg".toMediaType()
    }
}

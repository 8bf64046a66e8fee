/*
 * Fetches one named handbook reference document over HTTP and turns every response into a
 * ReferenceResponse. fetch sends a conditional GET and waits for OkHttp's callback before
 * returning. decode then sorts the response by status and headers. Network errors and decoding
 * errors come back as Unavailable, not as exceptions.
 */
package ru.rennono.inucar.feature.handbook

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PublicHandbookReferenceClient : HandbookReferenceClient {
    private val base = "https://handbook.example/api/ios/v1/public/reference/".toHttpUrl()
    /**
     * Redirects are not followed, so a 3xx reaches decode and yields Unavailable.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * A name outside HandbookReferenceStore.names throws IllegalArgumentException to the caller
     * instead of returning Unavailable.
     */
    override suspend fun fetch(name: String, etag: String?): ReferenceResponse =
        suspendCancellableCoroutine { continuation ->
            require(name in HandbookReferenceStore.names)
            val url = base.newBuilder().addPathSegment(name).build()
            val request = Request.Builder().url(url).apply {
                // Sending a stored etag lets the server answer 304, which decode maps to
                // NotModified.
                if (etag != null) header("If-None-Match", etag)
            }.build()
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the in-flight call. The failure callback that
            // follows then resumes an already cancelled continuation, which has no effect.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resume(ReferenceResponse.Unavailable)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response whether decode returns or throws. The
                    // IllegalArgumentException catch covers the size check in decode.
                    val result = response.use {
                        try {
                            decode(it)
                        } catch (e: IOException) {
                            null
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }
                    continuation.resume(result ?: ReferenceResponse.Unavailable)
                }
            })
        }

    // Bodies are capped at 32 MiB.
    @Throws(IOException::class)
    internal fun decode(response: Response): ReferenceResponse {
        // Only status 200 goes on to read the body; 404 or 500, for example, give Unavailable.
        if (response.code == 304) return ReferenceResponse.NotModified
        if (response.code != 200) return ReferenceResponse.Unavailable
        val body = response.body ?: return ReferenceResponse.Unavailable
        // Both headers are required: a 200 without either one is Unavailable.
        val etag = response.header("ETag") ?: return ReferenceResponse.Unavailable
        val digest = response.header("X-Incar-Reference-SHA256") ?: return ReferenceResponse.Unavailable
        // 33_554_432 is 32 × 1024 × 1024. An unknown length reports -1 and passes this check.
        require(body.contentLength() <= 33_554_432L)
        return ReferenceResponse.Updated(body.byteStream().readBounded(33_554_432), digest, etag)
    }
}

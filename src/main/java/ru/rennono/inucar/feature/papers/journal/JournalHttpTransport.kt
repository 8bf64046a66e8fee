/*
 * Fetches the news feed and cover images over OkHttp with conditional requests, turning OkHttp's
 * callback API into suspending calls. feed and cover each choose a URL, Accept type and size cap,
 * then share get. get adds If-None-Match when journalEtag yields a tag, enqueues the call and
 * resumes with readHttpResponse's result or its IOException. Instances come only from
 * forInternalChannel, which returns null unless journalLabEnabled(debuggable) and enabled both
 * hold.
 */
package ru.rennono.inucar.feature.papers.journal

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class JournalHttpTransport private constructor(
    private val client: OkHttpClient,
) {
    /**
     * Always asks for 20 items and omits cursor when it is null; the body is capped at 2,097,152
     * bytes.
     */
    suspend fun feed(cursor: String?, etag: String?): JournalHttpResponse {
        val url = newsEndpoint.newBuilder()
            .addQueryParameter("limit", "20")
            .apply { if (cursor != null) addQueryParameter("cursor", cursor) }
            .build()
        return get(url, "application/json", etag, 2_097_152L)
    }

    suspend fun cover(url: HttpUrl, etag: String?): JournalHttpResponse {
        // Throws IllegalArgumentException before any request when journalMediaName gives null;
        // image bodies may reach 8,388,608 bytes.
        require(journalMediaName(url) != null)
        return get(url, "image/jpeg", etag, 8_388_608L)
    }

    private suspend fun get(
        url: HttpUrl,
        accept: String,
        etag: String?,
        maxBytes: Long,
    ): JournalHttpResponse = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder().url(url).header("Accept", accept)
            .apply { etag.journalEtag()?.let { header("If-None-Match", it) } }
            .build()
        val call = client.newCall(request)
        // Ties coroutine cancellation to the call, so a cancelled fetch stops its network request.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response on every path; the early return keeps a failed read
                    // from also resuming with a result.
                    response.use { readHttpResponse(it, maxBytes, accept == "image/jpeg") }
                } catch (error: IOException) {
                    continuation.resumeWithException(error)
                    return
                }
                continuation.resume(result)
            }
        })
    }

    private fun readHttpResponse(
        response: Response,
        maxBytes: Long,
        acceptsJpeg: Boolean,
    ): JournalHttpResponse {
        // Checked before isSuccessful, which is false for 3xx, so a matching ETag is not an error.
        if (response.code == 304) return JournalHttpResponse.NotModified
        if (!response.isSuccessful) throw IOException("News HTTP ${response.code}")
        val body = response.body ?: throw IOException("Missing news response")
        if (acceptsJpeg) {
            val type = body.contentType()
            // A missing Content-Type also fails here, since type is then null.
            if (type?.type != "image" || type.subtype != "jpeg") throw IOException("Invalid news image type")
        }
        val source = body.source()
        // Buffering one byte past the limit succeeds only when the body is too large.
        if (body.contentLength() > maxBytes || source.request(maxBytes + 1L)) {
            throw IOException("News response exceeds size limit")
        }
        return JournalHttpResponse.Payload(source.readByteArray(), response.header("ETag").journalEtag())
    }

    companion object {
        fun forInternalChannel(
            debuggable: Boolean,
            enabled: Boolean,
            client: OkHttpClient? = null,
        ): JournalHttpTransport? {
            // Returning null keeps callers from fetching unless both conditions hold.
            if (!journalLabEnabled(debuggable) || !enabled) return null
            return JournalHttpTransport(
                (client?.newBuilder() ?: OkHttpClient.Builder())
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .callTimeout(15L, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}

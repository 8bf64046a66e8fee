/*
 * Sends authenticated HTTP calls to the studio API and turns the replies into JSON objects, raw
 * bytes or a PDF with its checksum header. Each public method goes through request, which builds
 * the URL and body, sends once, and on a 401 may send once more with a replacement token. The
 * isCurrent check runs before and after every send, so a reply that arrives after the session
 * changed is thrown away. finish turns any non-2xx status into StudioHttpError.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import ru.rennono.inucar.data.apiJson

/**
 * A null accessToken sends calls without an Authorization header, and a 401 then fails at once
 * with no retry.
 */
class StudioHttp(
  private val accessToken: (suspend () -> String?)? = null,
  private val base: HttpUrl = Base,
  private val client: OkHttpClient = Client,
  private val refreshAfter401: (suspend (String) -> String?)? = null,
  private val isCurrent: () -> Boolean = { true },
) {
  suspend fun json(
    path: String,
    method: String = "GET",
    body: JsonObject? = null,
    headers: Map<String, String> = emptyMap(),
    query: Map<String, String> = emptyMap(),
    beforeSend: (suspend () -> Unit)? = null,
  ): JsonObject {
    // Replies are capped at 4 MiB. A 204 whose body is not a JSON object yields Empty, while any
    // other status with such a body throws IOException.
    val reply = request(path, method, body, headers, query, "application/json", 4L * 1024 * 1024, beforeSend = beforeSend)
    return reply.objectBody() ?: if (reply.status == 204) Empty else throw IOException()
  }

  suspend fun putPdf(path: String, bytes: ByteArray, headers: Map<String, String>): JsonObject {
    val reply = request(
      path = path,
      method = "PUT",
      body = null,
      headers = headers,
      query = emptyMap(),
      accept = "application/json",
      maxBytes = 4L * 1024 * 1024,
      binary = bytes.toRequestBody(PdfType),
      timeoutSeconds = 60,
    )
    // The 60-second call timeout replaces the client's 20-second limit for this upload only.
    return reply.objectBody() ?: throw IOException()
  }

  suspend fun bytes(path: String, headers: Map<String, String>, maxBytes: Int): ByteArray =
    request(path, "GET", null, headers, emptyMap(), "image/jpeg", maxBytes.toLong()).body

  suspend fun pdf(path: String, headers: Map<String, String>, maxBytes: Int): Pair<ByteArray, String?> {
    val reply = request(path, "GET", null, headers, emptyMap(), "application/pdf", maxBytes.toLong())
    // The checksum is the X-Document-SHA256 response header, or null when the server leaves it
    // out.
    return reply.body to reply.documentSha256
  }

  private data class Reply(
    val status: Int,
    val body: ByteArray,
    val documentSha256: String?,
  ) {
    /**
     * Returns null when the bytes do not parse or parse to a JSON value that is not an object.
     */
    fun objectBody(): JsonObject? =
      runCatching { apiJson.parseToJsonElement(body.decodeToString()) as? JsonObject }.getOrNull()
  }

  private suspend fun request(
    path: String,
    method: String,
    body: JsonObject?,
    headers: Map<String, String>,
    query: Map<String, String>,
    accept: String,
    maxBytes: Long,
    binary: okhttp3.RequestBody? = null,
    timeoutSeconds: Long? = null,
    beforeSend: (suspend () -> Unit)? = null,
  ): Reply {
    val url = base.newBuilder().addPathSegments(path).apply { query.forEach { (key, value) -> addQueryParameter(key, value) } }.build()
    // PUT, POST and PATCH with no body send "{}", since OkHttp requires a body for these methods,
    // while other methods send none.
    val requestBody = binary ?: when (body) {
      null -> (if (method == "PUT" || method == "POST" || method == "PATCH") Empty else null)?.let {
        it.toString().toRequestBody(JsonType)
      }
      else -> body.toString().toRequestBody(JsonType)
    }
    checkBeforeSend(beforeSend)
    // Throws StudioHttpError(401) when the provider exists but returns null.
    val usedToken = currentToken()
    var reply = send(url, accept, method, requestBody, headers, maxBytes, timeoutSeconds, usedToken)
    // Retry once with a new token after a 401.
    if (reply.status != 401 || usedToken == null) return finish(reply)
    // The refresh callback gets the rejected token; without one, the provider is asked again. A
    // null or unchanged token ends the retry, and finish then throws the original 401.
    val replacement = if (refreshAfter401 != null) refreshAfter401.invoke(usedToken) else accessToken?.invoke()
    if (replacement == null || replacement == usedToken) return finish(reply)
    checkBeforeSend(beforeSend)
    val writeBoundary = replacement
    // beforeSend may store a newer token, so it is read again and used only if it differs from the
    // rejected one. For example, rejected "a", replacement "b", store now "c" gives "c", while a
    // store still at "a" gives "b".
    val finalReplacement = if (beforeSend == null) replacement else currentToken()?.takeIf { it != usedToken } ?: replacement
    reply = send(
      url,
      accept,
      method,
      requestBody,
      headers,
      maxBytes,
      timeoutSeconds,
      finalReplacement,
    )
    return finish(reply)
  }

  private suspend fun checkBeforeSend(beforeSend: (suspend () -> Unit)?) {
    if (!isCurrent()) throw IOException("Studio session changed")
    beforeSend?.invoke()
  }

  private fun finish(reply: Reply): Reply {
    // The error code comes from the body's "error" string when the body is a JSON object.
    return if (reply.status in 200..299) reply else {
      val error = reply.objectBody()
      throw StudioHttpError(reply.status, error?.string("error"), error)
    }
  }

  private suspend fun currentToken(): String? {
    val provider = accessToken ?: return null
    return provider() ?: throw StudioHttpError(401, null, null)
  }

  private suspend fun send(
    url: HttpUrl,
    accept: String,
    method: String,
    requestBody: okhttp3.RequestBody?,
    headers: Map<String, String>,
    maxBytes: Long,
    timeoutSeconds: Long?,
    token: String?,
  ): Reply {
    if (!isCurrent()) throw IOException("Studio session changed")
    val request = Request.Builder().url(url).header("Accept", accept).method(method, requestBody)
      .apply { headers.forEach { (key, value) -> header(key, value) } }
      .apply { token?.let { header("Authorization", "Bearer $it") } }
      .build()
    return execute(request, maxBytes, timeoutSeconds).also {
      // Checking again after the reply arrives stops a caller from acting on a reply that belongs
      // to an older session.
      if (!isCurrent()) throw IOException("Studio session changed")
    }
  }

  private suspend fun execute(request: Request, maxBytes: Long, timeoutSeconds: Long?): Reply = suspendCancellableCoroutine { cont ->
    val call = client.newCall(request)
    // Sets the timeout on this call only, leaving the shared client unchanged.
    timeoutSeconds?.let { call.timeout().timeout(it, TimeUnit.SECONDS) }
    // Cancelling the coroutine cancels the OkHttp call, which then fails into onFailure.
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(e)
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          cont.resume(response.use {
            val responseBody = it.body
            val source = responseBody?.source()
            // Reject bodies larger than maxBytes.
            if (source?.request(maxBytes + 1) == true) throw IOException()
            Reply(it.code, source?.readByteArray() ?: byteArrayOf(), it.header("X-Document-SHA256"))
          })
        } catch (e: IOException) {
          cont.resumeWithException(e)
        }
      }
    })
  }

  private companion object {
    val Base = "https://studio-api.example/api/ios/v1/".toHttpUrl()
    val PdfType = "application/pdf".toMediaType()
    val JsonType = "application/json".toMediaType()
    val Empty = JsonObject(emptyMap())
    /**
     * Redirects and silent connection retries are turned off, so every call reaches only the URL
     * that was built, at most once per send.
     */
    val Client = OkHttpClient.Builder()
      .callTimeout(20, TimeUnit.SECONDS)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .build()
  }
}

/*
 * Wraps an HTTP studios service with calls for search, studio detail, logos, reports, a membership
 * check and trial-lead submission. Every call goes through execute, which enqueues an OkHttp call
 * and resumes the coroutine with whatever the given read lambda returns. Reads use the injected
 * client. Report and membership calls use a derived client with a 15-second timeout and no retries
 * or redirects. Trial submissions also drop cookies. Studio ids must match studioIdPattern before
 * they become a path segment.
 */
package ru.rennono.inucar.feature.studios

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSink

class StudiosApi(
    private val client: OkHttpClient = publicClient,
    private val endpoint: HttpUrl = "https://studios-api.example/api/ios/v1/studios/".toHttpUrl(),
    private val logoCache: StudiosSnapshotStore? = null,
) {
    /**
     * Connection retries and redirects are off, so OkHttp never resends or reroutes these calls by
     * itself.
     */
    private val submissions = client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Same limits as submissions, but cookies are neither sent nor stored.
     */
    private val trialSubmissions = submissions.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .build()

    @Serializable
    private data class MemberError(val error: String)

    @Serializable
    private data class MemberResponse(val membershipId: String)

    /**
     * The text is trimmed and passed through codePointPrefix with 500. Any non-2xx status throws
     * StudiosHttpException with that code, and the body is ignored.
     */
    suspend fun report(id: String, reason: StudioReportReason, text: String, accessToken: String) {
        val body = studiosJson.encodeToString(
            StudioReportRequest.serializer(),
            StudioReportRequest(reason.wire, text.trim().codePointPrefix(500)),
        )
        val request = Request.Builder()
            .url(studioUrl(id).addPathSegment("report").build())
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .post(body.submissionBody())
            .build()
        execute(request, submissions) { response ->
            if (!response.isSuccessful) throw StudiosHttpException(response.code)
        }
    }

    suspend fun isStudioMember(accessToken: String): Boolean {
        // With the default endpoint, /api/ios/v1/studios/ resolved against ../studio/member gives
        // /api/ios/v1/studio/member.
        val url = endpoint.resolve("../studio/member")!!
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Only a 403 whose JSON error is "not_member" yields false. Any other 403 falls through to
        // successBody and throws StudiosHttpException(403). A 403 body that is not MemberError
        // JSON throws SerializationException instead.
        return execute(request, submissions) { response ->
            if (response.code == 403 &&
                response.body?.string()?.let {
                    studiosJson.decodeFromString(MemberError.serializer(), it).error
                } == "not_member"
            ) return@execute false
            val payload = successBody(response).string()
            val membership = studiosJson.decodeFromString(MemberResponse.serializer(), payload)
            // A 2xx whose membershipId is not a UUID counts as a decoding failure, not as
            // membership.
            try {
                UUID.fromString(membership.membershipId)
            } catch (e: IllegalArgumentException) {
                throw SerializationException("Invalid studio membership ID")
            }
            true
        }
    }

    /**
     * Returns whatever trialResponseFailure gives for the status code and body text, where null
     * means no failure. The caller's key travels as Idempotency-Key, and FORCE_NETWORK skips any
     * cached response.
     */
    suspend fun submitTrial(payload: StudioTrialPayload, key: String): TrialFailure? {
        val url = endpoint.resolve("../public/studio-leads")!!
        val body = studiosJson.encodeToString(StudioTrialPayload.serializer(), payload)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Idempotency-Key", key)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .post(body.submissionBody())
            .build()
        return runCatching {
            execute(request, trialSubmissions) { response -> response.code.trialResponseFailure(response.body?.string().orEmpty()) }
        }.getOrElse {
            // DNS, connect and TLS handshake failures map to Offline. Any other IOException, such
            // as the 15-second call timeout, maps to Uncertain. Everything else is rethrown,
            // including cancellation, which runCatching would otherwise swallow.
            when (it) {
                is UnknownHostException, is ConnectException, is SSLHandshakeException -> TrialFailure.Offline
                is IOException -> TrialFailure.Uncertain
                else -> throw it
            }
        }
    }

    /**
     * Equal filters serialize to the same JSON, so they give the same key, prefixed with the
     * endpoint and "search:".
     */
    fun searchKey(filters: StudioSearchRequest): String =
        endpoint.toString() + "search:" + studiosJson.encodeToString(StudioSearchRequest.serializer(), filters)

    /**
     * Matches the URL that studio(id) requests, and throws for ids that fail studioIdPattern.
     */
    fun detailKey(id: String): String = studioUrl(id).build().toString()

    suspend fun search(filters: StudioSearchRequest): List<PublicStudio> {
        val request = Request.Builder()
            .url(endpoint.newBuilder().addPathSegment("search").build())
            .header("Accept", "application/json")
            .post(studiosJson.encodeToString(StudioSearchRequest.serializer(), filters).toRequestBody(jsonType))
            .build()
        return execute(request) { response ->
            studiosJson.decodeFromString(StudioSearchResponse.serializer(), successBody(response).string()).studios
        }
    }

    /**
     * A 404 gives null. A body describing a different publicId than the one requested throws
     * SerializationException.
     */
    suspend fun studio(id: String): PublicStudio? {
        val request = Request.Builder().url(studioUrl(id).build()).header("Accept", "application/json").build()
        return execute(request) { response ->
            if (response.code == 404) return@execute null
            studiosJson.decodeFromString(StudioDetailResponse.serializer(), successBody(response).string()).studio.also {
                if (it.publicId != id) throw SerializationException("Wrong studio in detail response")
            }
        }
    }

    fun <T> logo(id: String, decode: (ByteArray) -> T?): Flow<T?> = flow {
        val url = studioUrl(id).addPathSegment("logo").build()
        // Cached bytes are emitted first, but only if decode accepts them.
        logoCache?.readBytes(url.toString())?.let(decode)?.let { emit(it) }
        val request = Request.Builder().url(url).header("Accept", "image/png, image/jpeg").build()
        val bytes = runCatching {
            execute(request) { response ->
                if (response.code == 404) return@execute null
                val body = successBody(response)
                val source = body.source()
                // contentLength is -1 when the size is unknown, so request(LIMIT + 1) catches
                // bodies that buffer more than 8,388,608 bytes.
                if (body.contentLength() > LOGO_MAX_BYTES || source.request(LOGO_MAX_BYTES + 1)) {
                    throw IOException("Studio logo exceeds size limit")
                }
                source.readByteArray()
            }
        }.getOrElse { if (it is IOException || it is SerializationException) return@flow else throw it }
        // A 404 drops the cached logo and emits null.
        if (bytes == null) {
            logoCache?.remove(url.toString())
            emit(null)
            return@flow
        }
        // Bytes that decode returns null for are neither emitted nor cached.
        decode(bytes)?.let {
            logoCache?.saveBytes(url.toString(), bytes)
            emit(it)
        }
    }.flowOn(Dispatchers.IO)

    // One-shot so the submission body is never written twice.
    private fun String.submissionBody(): RequestBody {
        val body = toRequestBody(jsonType)
        return object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun isOneShot() = true
            override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
        }
    }

    private fun studioUrl(id: String): HttpUrl.Builder {
        // Throws IllegalArgumentException before any request is built.
        require(studioIdPattern.matches(id))
        return endpoint.newBuilder().addPathSegment(id)
    }

    /**
     * read runs on OkHttp's callback thread, not on the caller's dispatcher.
     */
    private suspend fun <T> execute(
        request: Request,
        httpClient: OkHttpClient = client,
        read: (Response) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val call = httpClient.newCall(request)
        // Cancelling the coroutine cancels the in-flight call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whether read returns or throws. An exception from read
                // becomes the coroutine's failure.
                continuation.resumeWith(runCatching { response.use(read) })
            }
        })
    }

    /**
     * Non-2xx throws StudiosHttpException. A missing body throws SerializationException.
     */
    private fun successBody(response: Response): ResponseBody {
        if (!response.isSuccessful) throw StudiosHttpException(response.code)
        return response.body ?: throw SerializationException("Empty studios response")
    }

    private companion object {
        /**
         * Default client shared by all instances. The submission clients derive from it with a
         * shorter 15-second timeout.
         */
        val publicClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
        val jsonType = "application/json; charset=utf-8".toMediaType()
        const val LOGO_MAX_BYTES = 8L * 1024L * 1024L
    }
}

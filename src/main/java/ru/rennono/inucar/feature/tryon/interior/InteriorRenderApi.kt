/*
 * Talks to the interior render HTTP service through OkHttp. interiorUpload builds the multipart
 * submit request; InteriorRenderApi sends it, looks jobs up by key or id, and fetches the result
 * image through the shared TryOnApi. Every render call goes through authorized, which checks the
 * owner, sends the request with the stored token, refreshes once on a 401 and checks the account
 * again before returning. exchange turns OkHttp's callback into a suspending call, caps the body
 * size, and decodes either an InteriorJob or an error envelope.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.rennono.inucar.feature.tryon.tryOnIdentifier
import ru.rennono.inucar.feature.tryon.tryOnJson
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import ru.rennono.inucar.feature.tryon.ResultMedia
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnHttpError
import ru.rennono.inucar.feature.tryon.TryOnSignInRequired

private val interiorBase = "https://render.example/api/ios/v1/".toHttpUrl()

/**
 * Redirects and retries on connection failure are off, so a 3xx comes back as an unsuccessful
 * response and a dropped connection surfaces as an IOException. callTimeout caps the whole call at
 * 50 seconds.
 */
private val interiorHttp = OkHttpClient.Builder()
    .callTimeout(50, TimeUnit.SECONDS)
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build()

/**
 * Parses the whole body as an InteriorEnvelope and keeps only its job; a malformed body throws
 * from decodeFromString.
 */
fun decodeInteriorJob(body: String) =
    tryOnJson.decodeFromString<InteriorEnvelope>(body).job

fun interiorUpload(base: HttpUrl, token: String, key: String, jpeg: ByteArray, selection: String, studioStamp: Boolean): Request {
    // Throws IllegalArgumentException before anything is built when the JPEG check fails or the
    // key does not match tryOnIdentifier.
    require(validInteriorJpeg(jpeg) && tryOnIdentifier.matches(key))
    // The selection string is sent as-is in a part labelled application/json; it is not validated
    // here.
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("sourceImage", "source.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .addFormDataPart("look", null, selection.toRequestBody("application/json".toMediaType()))
        .build()
    // The caller's key goes in Idempotency-Key, and byKey later sends the same header to find this
    // render.
    val request = request(base, "renders", token)
        .header("Idempotency-Key", key)
        .header("X-InUCar-Render-Kind", "interior")
    // Request.Builder.header changes the builder in place, so the studio header is added even
    // though the return value is ignored.
    if (studioStamp) request.header("X-InUCar-Studio", "1")
    return request.post(multipart).build()
}

/**
 * The path is resolved relative to base, so "renders" lands under base's path; checkNotNull throws
 * if resolution yields null.
 */
private fun request(base: HttpUrl, path: String, token: String): Request.Builder =
    Request.Builder().url(checkNotNull(base.resolve(path))).header("Accept", "application/json").header("Authorization", "Bearer $token")

/** Interior-render gateway. Account binding and media delivery go through the shared try-on
 * client; only the render endpoints are interior-specific. */
class InteriorRenderApi(
    private val expectedOwner: String,
    private val accessToken: suspend () -> String?,
    private val refresh: suspend (String, String) -> String?,
    private val client: OkHttpClient = interiorHttp,
    private val base: HttpUrl = interiorBase,
) : InteriorGateway {
    // Account lookup and media download are delegated to this client, built from the same token
    // source, HTTP client, base and refresh function.
    val shared = TryOnApi(accessToken, client, base, refresh)
    override suspend fun account(): String = shared.accountId(expectedOwner)

    override suspend fun submit(
        owner: String,
        key: String,
        jpeg: ByteArray,
        selection: String,
        studioStamp: Boolean,
    ): InteriorJob = authorized(owner) { interiorUpload(base, it, key, jpeg, selection, studioStamp) }

    // An unknown key answers 404 render_not_found, which the service reads as "never submitted".
    override suspend fun byKey(owner: String, key: String): InteriorJob {
        require(tryOnIdentifier.matches(key))
        return authorized(owner) {
            request(base, "renders/by-key", it).header("Idempotency-Key", key).build()
        }
    }

    override suspend fun job(owner: String, id: String): InteriorJob {
        require(tryOnIdentifier.matches(id))
        val result = authorized(owner) { request(base, "renders/$id", it).build() }
        // A job with a different id fails check with IllegalStateException instead of being
        // returned as the requested render.
        check(result.id == id)
        return result
    }

    // A null from shared.media is turned into an IOException.
    override suspend fun after(owner: String, job: InteriorJob): ByteArray =
        shared.media(owner, job.id, ResultMedia.After, job.downloadUrl)
            ?: throw IOException("Missing result image")

    private suspend fun authorized(owner: String, build: (String) -> Request): InteriorJob {
        // Rejects the call before any token is read when owner differs from expectedOwner or from
        // the account the shared client reports.
        if (owner != expectedOwner || account() != owner) throw TryOnSignInRequired()
        // A missing or blank token counts as signed out.
        val first = accessToken()?.takeIf { it.isNotBlank() } ?: throw TryOnSignInRequired()
        val result =
            try {
                exchange(build(first))
            } catch (error: TryOnHttpError) {
                // Only a rejected bearer (401) triggers a token refresh; any other failure is rethrown.
                if (error.status != 401) throw error
                // The new token must be non-blank and different from the rejected one. For
                // example, if refresh returns the same token, the call fails with
                // TryOnSignInRequired instead of repeating the 401.
                val second =
                    refresh(owner, first)?.takeIf { it.isNotBlank() && it != first }
                        ?: throw TryOnSignInRequired()
                check(account() == owner)
                exchange(build(second))
            }
        // Checked on both paths, so a job is returned only while the account still matches owner.
        // The retry gets no second refresh, so a second 401 propagates as TryOnHttpError.
        check(account() == owner)
        return result
    }

    private suspend fun exchange(request: Request): InteriorJob =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the waiting coroutine also cancels the OkHttp call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, error: IOException) {
                        continuation.resumeWithException(error)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val job =
                                response.use {
                                    val body = it.body ?: throw IOException("Missing response body")
                                    // Successful bodies may be up to 1 shl 20 = 1,048,576 bytes,
                                    // error bodies up to 8,192. request(limit + 1) is true only
                                    // when a byte beyond the limit exists, so an 8,193-byte error
                                    // body is rejected before it is read.
                                    val limit = if (it.isSuccessful) 1 shl 20 else 8 * 1024
                                    val source = body.source()
                                    if (source.request(limit + 1L)) throw IOException("Response exceeds size limit")
                                    val text = source.readUtf8()
                                    if (!it.isSuccessful) {
                                        val error =
                                            runCatching {
                                                    tryOnJson.decodeFromString(
                                                        InteriorErrorEnvelope.serializer(),
                                                        text,
                                                    )
                                                        .error
                                                }
                                                .getOrNull()
                                        // authorized reads the status from this exception to
                                        // decide whether to refresh the token.
                                        throw TryOnHttpError(it.code, error)
                                    }
                                    decodeInteriorJob(text)
                                }
                            continuation.resume(job)
                        } catch (error: Exception) {
                            continuation.resumeWithException(error)
                        }
                    }
                }
            )
        }
}

/*
 * Wraps an authenticated JSON HTTP API for try-on garments and payments, using OkHttp and
 * coroutines. Each public call resolves a path against base and goes through authorized. That step
 * gets the owner's session from checkOwner and sends the request with its bearer token. On a 401
 * it refreshes the session under accountMutex and retries once. requestJson builds the request and
 * decodes the reply. execute turns a non-success status into TryOnHttpError and caps the body
 * size, while executeResponse suspends on OkHttp's async callback until it fires. Payment replies
 * get extra checks before they are returned.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

sealed interface TryOnOwnerState {
    data object Absent : TryOnOwnerState
    data class Signed(val account: TryOnAccount) : TryOnOwnerState
}

data class TryOnAssets(
    val models: List<TryOnPersonModel>,
    val garments: List<TryOnGarment>,
)

/**
 * Because this extends IOException, a catch for IOException also catches HTTP status failures;
 * authorized inspects status to spot 401.
 */
class TryOnHttpError(
    val status: Int,
    override val message: String?,
) : IOException(message)

/**
 * accountMutex is held across each session refresh, so concurrent 401 retries refresh one at a
 * time.
 */
class TryOnApi(
    private val client: OkHttpClient,
    private val base: HttpUrl,
    private val accountMutex: Mutex,
) {
    /**
     * error defaults to null, so a body without that field still decodes.
     */
    @Serializable private data class ErrorBody(val error: String? = null)

    private class Session(val owner: String, val token: String)

    /**
     * No builder block is passed, so the request stays OkHttp's default GET.
     */
    suspend fun availableGarments(owner: String): List<TryOnGarment> =
        authorized<List<TryOnGarment>>(owner, endpoint("api/garments"))

    suspend fun createTryOnPayment(owner: String, modelId: String, garmentId: String): TryOnPayment =
        checkedPayment(
            owner,
            endpoint("api/tryon/payments"),
        ) {
            post(
                buildJsonObject {
                    put("modelId", modelId)
                    put("garmentId", garmentId)
                }
                    .toString()
                    .toRequestBody(jsonType),
            )
        }

    /**
     * paymentId passes through pathSegment before it is placed into the path.
     */
    suspend fun tryOnPaymentStatus(owner: String, paymentId: String): TryOnPayment =
        checkedPayment(
            owner,
            endpoint("api/tryon/payments/${pathSegment(paymentId)}"),
        ) {
            get()
        }

    private suspend fun checkedPayment(
        owner: String,
        url: HttpUrl,
        build: Request.Builder.() -> Unit,
    ): TryOnPayment {
        val payment = authorized<TryOnPayment>(owner, url, build)
        // A reply whose paymentId is not an RFC 4122 variant UUID fails with
        // IllegalArgumentException, even though the HTTP call succeeded.
        require(Uuid.parseHexDash(payment.paymentId).variant == Uuid.VARIANT_RFC_4122) {
            "Payment IDs must be RFC 4122 UUIDs"
        }
        TryOnLimits.requireMoney(payment.amount)
        return payment
    }

    private fun endpoint(path: String): HttpUrl = checkNotNull(base.resolve(path))

    // Runs the request with the owner's token; after a 401 the session is refreshed once and the request repeated.
    private suspend fun <T> withOwner(owner: String, send: (String) -> T): T {
        val session = checkOwner(owner)
        return try {
            send(session.token)
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            send(refreshed.token)
        }
    }

    // Sends an authorized JSON request; after a 401 the session is refreshed once and the request repeated.
    private suspend inline fun <reified T> authorized(
        owner: String,
        url: HttpUrl,
        build: Request.Builder.() -> Unit = {},
    ): T {
        val session = checkOwner(owner)
        return try {
            requestJson(url, session.token, build)
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
            // The stale token is passed to refreshSession. If the retry also gets a 401, that
            // error propagates.
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            requestJson(url, refreshed.token, build)
        }
    }

    private suspend inline fun <reified T> requestJson(
        url: HttpUrl,
        token: String,
        build: Request.Builder.() -> Unit = {},
    ): T {
        // build is applied after the default headers, so it can set the method and body and can
        // override those headers.
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .apply(build)
            .build()
        // Success bodies are capped at 1_048_576 bytes (1 MiB) before UTF-8 decoding.
        return tryOnJson.decodeFromString(execute(request, 1_048_576).decodeToString())
    }

    private suspend fun execute(request: Request, limit: Int): ByteArray =
        executeResponse(request) { response ->
            if (!response.isSuccessful) {
                // If the error body is not JSON or exceeds 8_192 bytes, the message falls back to
                // null, so the HTTP status is still reported.
                val body = runCatching {
                    tryOnJson.decodeFromString<ErrorBody>(boundedBody(response, 8_192).decodeToString())
                }.getOrNull()
                throw TryOnHttpError(response.code, body?.error)
            }
            boundedBody(response, limit)
        }

    private suspend fun <T> executeResponse(
        request: Request,
        read: (Response) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call.
        continuation.invokeOnCancellation { call.cancel() }
        // If the coroutine was cancelled before enqueue, the call is never started.
        if (!continuation.isActive) return@suspendCancellableCoroutine
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after read returns or throws.
                val result = runCatching { response.use(read) }
                result.fold(
                    onSuccess = {
                        continuation.resume(it) { response.close() }
                    },
                    onFailure = {
                        call.cancel()
                        continuation.resumeWithException(it)
                    },
                )
            }
        })
    }

    private fun boundedBody(response: Response, limit: Int): ByteArray {
        val source = response.body?.source() ?: throw IOException("Missing response body")
        // request(limit + 1) succeeds only if more than limit bytes are present. With limit 8192,
        // a 8193-byte body throws, while a 8192-byte body is read in full.
        if (source.request(limit.toLong() + 1)) throw IOException("Response exceeds size limit")
        return source.readByteArray()
    }

    private companion object {
        val jsonType = "application/json; charset=utf-8".toMediaType()
        val jpegType = "image/jpeg".toMediaType()
        val expiredLinkStatuses = setOf(403, 404, 410)
        val defaultClient = OkHttpClient.Builder().followRedirects(false).build()
    }
}

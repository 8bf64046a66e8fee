/*
 * Drives scheme generation: encodes photos into a JSON body, runs each HTTP call through one
 * shared OkHttp client, parses the accepted id and status replies, and polls until a sketch
 * arrives or three minutes pass. Callers supply submit and status functions, which
 * generateEuroScheme calls in that order.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.IOException
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import ru.rennono.inucar.data.ApiFailure

const val EuroSchemePhotoLimit = 6

/**
 * Clamps to 0..6: selected 4 gives 2, and selected 9 gives 0.
 */
fun euroSchemePhotoSlots(selected: Int): Int = (EuroSchemePhotoLimit - selected).coerceIn(0, EuroSchemePhotoLimit)

/**
 * Order matters, so a 401 or 429 wins over being offline; a 500 ApiFailure maps to Offline when
 * offline and to Failed otherwise.
 */
fun euroSchemeIssue(error: Exception, online: Boolean): EuroSchemeIssue = when {
    error is ApiFailure && error.status == 401 -> EuroSchemeIssue.SignIn
    error is ApiFailure && error.status == 429 -> EuroSchemeIssue.Limit
    !online || error is UnknownHostException -> EuroSchemeIssue.Offline
    else -> EuroSchemeIssue.Failed
}

/** Overall ceiling of one scheme generation (submit + polls). */
private const val SchemeDeadlineMillis = 3 * 60_000L

private const val SchemePollMillis = 2_000L

/** Submits once, then polls the status until a sketch is ready. */
private suspend fun pollEuroScheme(
    submit: suspend () -> String,
    status: suspend (String) -> EuroSketch?,
): EuroSketch {
    val id = submit()
    currentCoroutineContext().ensureActive()
    // Only cancellation, a thrown error or a non-null sketch ends the loop; the timeout in
    // generateEuroScheme bounds it.
    while (true) {
        val sketch = status(id)
        currentCoroutineContext().ensureActive()
        if (sketch != null) return sketch
        delay(SchemePollMillis)
        currentCoroutineContext().ensureActive()
    }
}

/**
 * Returns null when three minutes pass without a sketch, with submit time counted; exceptions from
 * submit or status still propagate.
 */
suspend fun generateEuroScheme(
    submit: suspend () -> String,
    status: suspend (String) -> EuroSketch?,
): EuroSketch? = withTimeoutOrNull(SchemeDeadlineMillis) { pollEuroScheme(submit, status) }

/**
 * Redirects aren't followed, so a 3xx reaches the caller as its own code with an empty body.
 */
private val schemeHttp: OkHttpClient by lazy {
    OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).build()
}

/** One HTTP exchange with a per-call timeout the cancelled coroutine also cancels. */
internal suspend fun euroSchemeExchange(request: Request, timeoutSeconds: Int): EuroSchemeReply = suspendCancellableCoroutine { cont ->
    val call = schemeHttp.newCall(request)
    // The timeout spans the whole call, and when it expires onFailure resumes with an IOException.
    call.timeout().timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

        override fun onResponse(call: Call, response: Response) {
            try {
                val reply = response.use {
                    val code = it.code
                    // Only 200 and 202 bodies are read; any other code gives an empty body.
                    val body = if (code == 200 || it.code == 202) it.body?.string().orEmpty() else ""
                    EuroSchemeReply(it.code, body)
                }
                cont.resumeWith(Result.success(reply))
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }
    })
}

/** Photos are sent base64-encoded inside one JSON body; a blank `note` is left out. */
fun euroSchemePayload(photos: List<ByteArray>, note: String?): String {
    // Needs 1 to 6 non-empty photos and otherwise throws IllegalArgumentException.
    require(photos.size in 1..EuroSchemePhotoLimit && photos.all { it.isNotEmpty() })
    return schemeJson.encodeToString(
        SchemePayload.serializer(),
        SchemePayload(
            photos = photos.map { Base64.getEncoder().encodeToString(it) },
            note = note?.trim()?.takeIf { it.isNotEmpty() },
        ),
    )
}

fun euroSchemeId(body: String): String {
    val id = schemeJson.decodeFromString(SchemeAccepted.serializer(), body).id
    // An id that isn't 1 to 128 letters, digits, underscores or hyphens throws instead of being
    // returned.
    require(id.matches(schemeIdPattern))
    return id
}

/**
 * A ready status requires a sketch that passes validated(), and failed throws; any other status
 * returns null, so polling waits and asks again.
 */
fun euroSchemeResult(body: String): EuroSketch? = when (val result = schemeJson.decodeFromString(SchemeStatus.serializer(), body)) {
    else -> when (result.status) {
        "ready" -> requireNotNull(result.sketch).validated()
        "failed" -> error("Scheme generation failed")
        else -> null
    }
}

private val schemeJson = Json { ignoreUnknownKeys = true }

internal val schemeIdPattern = Regex("[A-Za-z0-9_-]{1,128}")

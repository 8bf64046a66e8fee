/*
 * Sends a JPEG to a vehicle-recognition endpoint as base64 inside JSON and returns the decoded
 * report, or null when the input is rejected or the call fails. A suspend token provider, client
 * and URL are injected, and studioLinkCall performs the request.
 */
package ru.rennono.inucar.feature.studiowork

import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.Serializable

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class StudioCarRecognitionApi(
    private val accessToken: suspend () -> String,
    private val client: OkHttpClient = defaultClient,
    private val url: HttpUrl = "https://studio-backend.example/api/ios/v1/vehicle-recognition".toHttpUrl()
) {
    suspend fun recognize(source: StudioRecognitionSource, jpeg: ByteArray): StudioRecognitionReport? {
        // Only JPEG data (FF D8 marker) of at most 6 MiB is sent for recognition.
        if (jpeg.size !in 4..<6_291_457 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
        // The consent flag is always sent as true.
        val body = studioJson.encodeToString(
            Payload.serializer(),
            Payload(source, true, Base64.getEncoder().encodeToString(jpeg))
        ).toRequestBody("application/json".toMediaType())
        return try {
            val reply = studioLinkCall(accessToken, client, "POST", url, body)
            // A report whose source differs from the requested one is discarded as null.
            studioJson.decodeFromString(Reply.serializer(), reply).report.takeIf { it.source == source }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops.
            throw cause
        } catch (_: Exception) {
            // Network, HTTP and decoding failures all become null.
            null
        }
    }

    @Serializable
    private data class Payload(val source: StudioRecognitionSource, val recognitionConsent: Boolean, val imageBase64: String)
    @Serializable
    private data class Reply(val report: StudioRecognitionReport)

    private companion object {
        /**
         * Redirects are not followed, and the whole call is capped at 20 seconds.
         */
        val defaultClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}

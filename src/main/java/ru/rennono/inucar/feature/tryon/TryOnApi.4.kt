/*
 * Sends requests to a try-on backend over OkHttp. Vehicle recognition posts a base64 JPEG with a
 * bearer token; on a 401 it refreshes the session once under the shared account mutex and retries.
 * Both recognition paths decode the same envelope and reject a report whose source differs from
 * the one requested. Catalog fetches are conditional on an ETag.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class TryOnApi(
    private val base: HttpUrl,
    private val accountMutex: Mutex,
) {
    private class Session(val owner: String, val token: String)
    suspend fun recognizeVehicle(
        owner: String,
        source: TryOnVehicleSource,
        jpeg: ByteArray,
    ): TryOnVehicleReport {
        /**
         * An invalid JPEG fails with IllegalArgumentException before any network call.
         */
        require(validRecognitionJpeg(jpeg))
        val json = tryOnJson
        val request = TryOnRecognitionRequest(source, true, Base64.getEncoder().encodeToString(jpeg))
        val body = json.encodeToString(request).toRequestBody(jsonType)
        val url = endpoint("vehicle-recognition")
        /**
         * Local builder so the retry can reuse the same body and URL with only a new token.
         */
        fun build(token: String): Request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        /**
         * This token is later passed as rejectedToken if the server answers 401.
         */
        val first = checkOwner(owner)
        val bytes = try {
            // Response bytes are capped at 1_048_576 (1024 × 1024).
            execute(build(first.token), 1_048_576)
        } catch (error: TryOnHttpError) {
            // Only a 401 triggers the single retry; other errors, and a 401 on the retry,
            // propagate.
            if (error.status != 401) throw error
            // The token was rejected: refresh the session once under the account lock and retry.
            val refreshed = accountMutex.withLock { refreshSession(owner, rejectedToken = first.token) }
            return json.decodeFromString(
                TryOnRecognitionEnvelope.serializer(),
                execute(build(refreshed.token), 1_048_576)
                    .decodeToString()
            ).report.also {
                if (it.source != source) throw IOException("Recognition source did not match the photo")
            }
        }
        return json.decodeFromString(
            TryOnRecognitionEnvelope.serializer(),
            bytes.decodeToString()
        ).report.also {
            if (it.source != source) throw IOException("Recognition source did not match the photo")
        }
    }
    suspend fun filmCatalog(etag: String?): FilmCatalogResponse {
        val url = checkNotNull(
            base.resolve("/api/public/v1/catalog/films")
        )
        val request = Request.Builder().url(url).header("Accept", "application/json")
            .header("Accept-Encoding", "identity")
        // Without a cached etag the request is unconditional and can't yield 304.
        if (etag != null) request.header("If-None-Match", etag)
        return executeResponse(request.build()) { response ->
            if (response.code == 304) return@executeResponse FilmCatalogResponse.NotModified
            if (response.code != 200) throw TryOnHttpError(response.code, null)
            // Cap is 8_388_608, that is 8 × 1024 × 1024 bytes.
            val bytes = response.boundedBody(8_388_608)
            FilmCatalogResponse.Data(
                bytes,
                checkNotNull(response.header("ETag")),
                checkNotNull(response.header("X-Incar-Catalog-SHA256")),
            )
        }
    }

    private companion object {
        private val jsonType = "application/json".toMediaType()
    }
}

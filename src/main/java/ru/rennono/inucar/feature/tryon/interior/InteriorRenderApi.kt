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

/**
 * The trailing slash matters: resolving "renders" gives .../api/ios/v1/renders, whereas without it
 * "v1" would be replaced.
 */
private val interiorBase = "https://render.example/api/ios/v1/".toHttpUrl()

/**
 * Caps each call at 50 seconds; with redirects and connection retries off, OkHttp never resends an
 * upload.
 */
private val interiorHttp = OkHttpClient.Builder()
    .callTimeout(50, TimeUnit.SECONDS)
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build()

fun decodeInteriorJob(body: String) =
    tryOnJson.decodeFromString<InteriorEnvelope>(body).job

fun interiorUpload(base: HttpUrl, token: String, key: String, jpeg: ByteArray, selection: String, studioStamp: Boolean): Request {
    // A bad JPEG or key throws IllegalArgumentException before any request is built.
    require(validInteriorJpeg(jpeg) && tryOnIdentifier.matches(key))
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("sourceImage", "source.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .addFormDataPart("look", null, selection.toRequestBody("application/json".toMediaType()))
        .build()
    val request = request(base, "renders", token)
        .header("Idempotency-Key", key)
        .header("X-InUCar-Render-Kind", "interior")
    if (studioStamp) request.header("X-InUCar-Studio", "1")
    return request.post(multipart).build()
}

/**
 * resolve returns null for an unusable path; checkNotNull turns that into IllegalStateException.
 */
private fun request(base: HttpUrl, path: String, token: String): Request.Builder =
    Request.Builder().url(checkNotNull(base.resolve(path))).header("Accept", "application/json").header("Authorization", "Bearer $token")

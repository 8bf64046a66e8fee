/*
 * Sends one HTTP request and hands back its status code and body text as a GarageResponse. The
 * OkHttp client is built once per instance with a whole-call timeout. exchange turns OkHttp's
 * asynchronous callback into a cancellable suspend call, so the caller suspends instead of
 * blocking a thread.
 */
package ru.rennono.inucar.feature.garage

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class GarageHttp(timeoutSeconds: Long) {
    // Every request is sent once: no redirects are followed and failed connections are not retried.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun exchange(request: Request): GarageResponse {
        return suspendCancellableCoroutine { continuation ->
            val call: Call = client.newCall(request)
            // Cancelling the coroutine cancels the call as well; the failure that follows cannot
            // resume it again, because the continuation is already cancelled.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response once the body is read, and a missing body
                        // becomes an empty string. A read error is caught and rethrown to the
                        // caller.
                        continuation.resume(response.use { GarageResponse(it.code, it.body?.string() ?: "") })
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }
    }
}

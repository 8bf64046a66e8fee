/*
 * Bridges an OkHttp Callback to a suspended coroutine: network failures resume it with the
 * IOException, and responses resume it with whatever read returns.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback<T>(
    private val continuation: CancellableContinuation<T>,
    private val read: (Response) -> T,
) : Callback {
    override fun onFailure(call: Call, e: IOException) { continuation.resumeWithException(e) }
    override fun onResponse(call: Call, response: Response) {
        // use closes the response even when read throws, and that exception resumes the coroutine
        // instead of a value.
        try { continuation.resume(response.use { read(it) }) }
        catch (error: Exception) { continuation.resumeWithException(error) }
    }
}

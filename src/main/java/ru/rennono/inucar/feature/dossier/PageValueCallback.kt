/*
 * Bridges a WebView value callback to a suspended coroutine, resuming it with the received string.
 */
package ru.rennono.inucar.feature.dossier

import android.webkit.ValueCallback

import kotlin.Result

import kotlinx.coroutines.CancellableContinuation

internal class PageValueCallback<T : String>(
    private val continuation: CancellableContinuation<String?>,
) : ValueCallback<T> {
    override fun onReceiveValue(value: T) {
        // Resumes only while the continuation is active, so a cancelled or already resumed
        // continuation is left alone.
        if (continuation.isActive) continuation.resumeWith(Result.success(value))
    }
}

/*
 * Ends a disposable effect by unregistering the network callback, but only if registration
 * succeeded; runCatching swallows any exception the unregister call throws.
 */
package ru.rennono.inucar.feature.tryon

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class OnDisposeOfflineCallback(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val callback: OfflineNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        if (registered) runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}

/*
 * Compose disposal result that unregisters the network callback only when the earlier registration
 * succeeded, as recorded in registered.
 */
package ru.rennono.inucar.feature.service

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class OfflineDisposable(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: OfflineNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        if (registered) {
            // runCatching swallows any exception from unregistering, so disposal does not throw.
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }
}

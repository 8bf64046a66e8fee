/*
 * Keeps a Compose offline flag in step with connectivity: any available network clears it, while a
 * lost network recomputes it through offlineNow instead of assuming offline.
 */
package ru.rennono.inucar.feature.service

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

class OfflineNetworkCallback(
    private val offlineState: MutableState<Boolean>,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        offlineState.value = false
    }

    override fun onLost(network: Network) {
        offlineState.value = offlineNow(manager)
    }
}

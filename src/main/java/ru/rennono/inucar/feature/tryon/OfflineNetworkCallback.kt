/*
 * Keeps a Compose offline flag in step with connectivity callbacks: an available network clears
 * it, while losing one asks the manager again, as others may remain.
 */
package ru.rennono.inucar.feature.tryon

import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableState

internal class OfflineNetworkCallback(
    private val offlineState: MutableState<Boolean>,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        offlineState.value = false
    }

    override fun onLost(network: Network) {
        offlineState.value = manager.offlineNow()
    }
}

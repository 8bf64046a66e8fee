/*
 * Keeps a Compose produceState Boolean current: on every available, lost or capabilities-changed
 * event it re-reads the manager through readNetwork and ignores the single network passed in.
 */
package ru.rennono.inucar.feature.europrotocol

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.ProduceStateScope

private class OnlineCallback(
    private val scope: ProduceStateScope<Boolean>,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        scope.value = manager.readNetwork()
    }

    /**
     * Re-reads instead of writing false, so the value is whatever readNetwork reports once this
     * network is gone.
     */
    override fun onLost(network: Network) {
        scope.value = manager.readNetwork()
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        scope.value = manager.readNetwork()
    }
}

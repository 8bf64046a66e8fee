/*
 * Feeds an offline flag into a produceState scope from connectivity callbacks: true while the
 * active network lacks validation, and recomputed when a network is lost.
 */
package ru.rennono.inucar.feature.dossier

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.ProduceStateScope

private class VehicleCheckNetworkCallback(
    private val scope: ProduceStateScope<Boolean>,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // If the activeNetwork lookup throws, the network counts as not active and the update is
        // skipped.
        if (runCatching { manager.activeNetwork == network }.getOrDefault(false)) {
            scope.value = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    override fun onLost(network: Network) {
        // A null result counts as online.
        scope.value = isVehicleCheckOffline(manager) == true
    }
}

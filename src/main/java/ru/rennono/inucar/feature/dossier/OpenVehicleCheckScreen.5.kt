/*
 * Decides whether the vehicle check should treat the device as offline, and supplies that screen's
 * page layout. Both entry points rely on isVehicleCheckOffline, which reports offline unless the
 * active network is validated, and returns null when the query throws. The composable seeds its
 * state with one reading, then keeps it current through a default-network callback that is removed
 * when the composition leaves. A caller flag can force offline in either path.
 */
package ru.rennono.inucar.feature.dossier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
fun rememberVehicleCheckOffline(fallback: Boolean): Boolean {
    val context = LocalContext.current
    val manager = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    // One-shot reading used as the starting value; it is null when there is no manager or the
    // query failed.
    val horseOffline = remember(manager) { manager?.let(::isVehicleCheckOffline) }

    val deviceOffline = produceState(
        initialValue = horseOffline,
        key1 = manager,
    ) {
        // Without a manager the state stays at its initial null, so only the fallback decides.
        if (manager == null) return@produceState
        // Re-evaluates the offline state whenever the default network changes.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                value = isVehicleCheckOffline(manager)
            }

            override fun onLost(network: Network) {
                value = isVehicleCheckOffline(manager)
            }
        }
        // If registration throws, the state keeps its first reading and there is nothing to
        // unregister.
        val registered = runCatching {
            manager.registerDefaultNetworkCallback(callback)
        }.isSuccess
        if (!registered) return@produceState
        awaitDispose {
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }

    // A null reading counts as online, so fallback false with a null state gives false.
    return fallback || deviceOffline.value == true
}

fun vehicleCheckOffline(context: Context, localOnly: Boolean): Boolean {
    if (localOnly) return true
    // A missing manager means online, and so does a null result from a failed query.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    return isVehicleCheckOffline(manager) == true
}

internal fun isVehicleCheckOffline(connectivityManager: ConnectivityManager): Boolean? =
    runCatching {
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
        // Offline whenever any link is missing: no active network, no capabilities, or no
        // VALIDATED capability.
        !(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
    }.getOrNull()

@Composable
internal fun VehicleCheckPage(
    showOfficialLinks: Boolean,
    footer: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    InUCarWarmCanvas(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.align(Alignment.TopCenter),
            contentAlignment = Alignment.TopStart,
        ) {
            GarageDesignPage {
                content()
                if (showOfficialLinks) {
                    OfficialRegistryLinks()
                }
                footer()
            }
        }
    }
}

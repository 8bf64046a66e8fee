package ru.rennono.inucar.feature.tryon

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/** True when the default network is missing or has no validated internet access. */
internal fun ConnectivityManager.offlineNow(): Boolean {
    val capabilities = activeNetwork?.let(::getNetworkCapabilities) ?: return true
    return !(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
}

/** Network state for the try-on screens, following the default network. */
@Composable
fun rememberTryOnOffline(): Boolean {
    val context = LocalContext.current.applicationContext
    val manager = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    val offline = remember(manager) { mutableStateOf(manager?.offlineNow() ?: false) }
    DisposableEffect(manager) {
        if (manager == null) return@DisposableEffect onDispose { }
        val callback = OfflineNetworkCallback(offline, manager)
        val registered = runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess
        OnDisposeOfflineCallback(registered, this, manager, callback)
    }
    return offline.value
}

/** Asks for the camera permission; the reply is whether it is held. Denies unless provided. */
val LocalTryOnCameraRequest = staticCompositionLocalOf<((Boolean) -> Unit) -> Unit> { { reply -> reply(false) } }

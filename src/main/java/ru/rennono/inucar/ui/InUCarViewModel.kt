package ru.rennono.inucar.ui

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionState

/**
 * Reports whether the default network is validated, on registration and on every change, until
 * cancelled.
 */
internal suspend fun observeAccountSyncNetwork(
    context: Context,
    onValidated: (Boolean) -> Unit,
) {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
    var activeDefault: Network? = null
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            activeDefault = network
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Capability changes are reported only for the network recorded as the default.
            if (network == activeDefault) {
                onValidated(
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                )
            }
        }

        override fun onLost(network: Network) {
            if (network == activeDefault) {
                activeDefault = null
                onValidated(false)
            }
        }
    }
    try {
        manager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
    } catch (_: RuntimeException) {
        // If registration throws, nothing is reported and the function returns instead of waiting
        // for cancellation.
        return
    }
    try {
        // The current network is read after registering, so a change between the two steps still
        // reaches the callback.
        activeDefault = manager.activeNetwork
        val capabilities = activeDefault?.let(manager::getNetworkCapabilities)
        onValidated(
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        )
        awaitCancellation()
    } finally {
        manager.unregisterNetworkCallback(callback)
    }
}

/**
 * The first collected state and every change away from an active session — account switch or
 * sign-out — count as a transition. [clearProfile] runs, deferred through [post], after [present]
 * applies the new state, and only when the profile was used.
 */
internal suspend fun presentSessions(
    states: Flow<SessionState>,
    profileUsed: () -> Boolean,
    post: (() -> Unit) -> Unit,
    clearProfile: () -> Unit,
    present: (SessionState) -> Unit,
) {
    var started = false
    var previous: SessionHandle? = null
    states.collect { state ->
        val active: SessionHandle? = (state as? SessionState.Active)?.handle
        // The first state always counts. After that, only leaving an active handle counts:
        // Active(a) to Active(b), or to signed out, counts; signed out to Active(a) does not,
        // because previous is null. Handles are compared by identity.
        val isTransition = !started || (previous != null && previous !== active)
        started = true
        previous = active

        present(state)

        if (isTransition && profileUsed()) {
            // Exceptions from clearProfile are discarded inside the posted block.
            post { runCatching(clearProfile) }
        }
    }
}

/**
 * Internal distribution channel: a debuggable build that was NOT installed by Google Play.
 */
internal fun Application.isInternalProfileChannel(): Boolean {
    if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return false
    val installer = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }
    }.getOrNull()
    return isInternalProfileChannel(debuggable = true, installer)
}

internal fun isInternalProfileChannel(debuggable: Boolean, installer: String?): Boolean =
    debuggable && installer != "com.android.vending"

/**
 * The one-time internal welcome: shown only on the internal channel, when the session has not
 * expired, the welcome has not been seen yet and no link is arriving.
 */
internal fun presentsProfileWelcome(
    internalChannel: Boolean,
    expiredSession: Boolean,
    seen: Boolean,
    hasIncomingLink: Boolean,
): Boolean = internalChannel && !expiredSession && !seen && !hasIncomingLink

/*
 * Wires try-on vehicle hints and photo recognition into Compose screens. rememberTryOnVehicleHint
 * prefers a pending session hint for the current generation over one read from the store.
 * rememberPhotoRecognition uses on-device recognition unless the session handle's account matches
 * the loaded records, and otherwise sends photos through requestPhotoRecognition. Ownership and
 * authorization are checked against the current screen state on every call, so a recognizer built
 * for one account stops passing these checks once the screen moves away. requestPhotoRecognition
 * ties the network call to the session lifetime and lets tokens through only while canSend holds.
 */
package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.dossier.vehicleCheckOffline
import ru.rennono.inucar.feature.service.ServiceVehicleHint
import ru.rennono.inucar.feature.tryon.ManagedVehicleRecognition
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnSessionHints
import ru.rennono.inucar.feature.tryon.TryOnVehicleHintStore
import ru.rennono.inucar.feature.tryon.TryOnVehicleReport
import ru.rennono.inucar.ui.Screen

@Composable
fun rememberTryOnVehicleHint(store: TryOnVehicleHintStore, owner: String?, generation: String): ServiceVehicleHint? {
    val pending by TryOnSessionHints.state.collectAsStateWithLifecycle()
    // The stored hint is read on the IO dispatcher and re-read whenever the store, generation or
    // owner changes.
    val stored by key(store, generation, owner) {
        produceState<ServiceVehicleHint?>(null) {
            if (owner != null) value = withContext(Dispatchers.IO) { store.read(owner) }
        }
    }
    // A null owner always yields null, even when a hint is pending. A pending pair applies only
    // when its first element equals generation: pending ("g2", hint) with generation "g1" falls
    // back to the stored hint.
    return if (owner == null) null
        else pending?.takeIf { it.first == generation }?.second ?: stored
}

@Composable
fun rememberPhotoRecognition(scope: WiringScope): ManagedVehicleRecognition {
    val context = LocalContext.current.applicationContext
    val handle = scope.handle
    val generation = scope.generation
    val records = scope.records
    return remember(context, generation, handle, records) {
        // This reads scope.records again rather than the captured records. A missing handle or an
        // accountId mismatch selects on-device recognition, which is checked only by
        // scope::isCurrent.
        if (handle == null || scope.records?.accountId != handle.accountId) {
            ManagedVehicleRecognition.onDevice(scope::isCurrent)
        } else {
            ManagedVehicleRecognition(
                isAuthorized = { isAuthorized(scope, context, handle) },
                request = { source, jpeg, isRecognitionCurrent ->
                    requestPhotoRecognition(
                        lifetime = handle.lifetime,
                        owner = handle.accountId,
                        canSend = isRecognitionCurrent,
                        accessToken = scope.accessToken,
                        refresh = { rejected -> AccountWiring.refreshAfter401(handle, rejected) },
                        request = { token, refresh ->
                            TryOnApi(accessToken = token, refreshAfterUnauthorized = refresh)
                                .recognizeVehicle(handle.accountId, source, jpeg)
                        },
                    )
                },
                isCurrentOwner = { isCurrentOwner(scope, handle) },
            )
        }
    }
}

private fun isCurrentOwner(scope: WiringScope, handle: SessionHandle): Boolean {
    val account = scope.screenState.value as? Screen.Account
    // This is an identity comparison: the screen must hold this exact handle object, not an equal
    // one, and its lifetime must still be active.
    return account?.handle === handle && handle.lifetime.isActive && scope.isCurrent()
}

private fun isAuthorized(scope: WiringScope, context: Context, handle: SessionHandle): Boolean {
    if (!isCurrentOwner(scope, handle)) return false
    val account = scope.screenState.value as? Screen.Account ?: return false
    // Even for the current owner, authorization fails while vehicleCheckOffline reports offline
    // for the account's offlineLocal value.
    return !vehicleCheckOffline(context, account.offlineLocal)
}

// The call is cancelled as soon as the owner's lifetime completes, and tokens are only handed out
// while sending is still allowed.
suspend fun requestPhotoRecognition(
    lifetime: Job,
    owner: String,
    canSend: () -> Boolean,
    accessToken: suspend () -> String?,
    refresh: suspend (String) -> String?,
    request: suspend (suspend () -> String?, suspend (String, String) -> String?) -> TryOnVehicleReport,
): TryOnVehicleReport = coroutineScope {
    // canSend is checked both before and after the fetch, so a token that arrives after sending
    // stopped being allowed is dropped as null.
    suspend fun currentToken(fetch: suspend () -> String?): String? {
        if (!canSend()) return null
        return fetch().takeIf { canSend() }
    }

    // Started lazily by the await below.
    val call = async(Dispatchers.IO, CoroutineStart.LAZY) {
        // The refresh callback returns null for any other owner, so a 401 seen for a different
        // account never triggers this handle's refresh.
        request({ currentToken(accessToken) }) { currentOwner, rejected ->
            if (currentOwner != owner) null else currentToken { refresh(rejected) }
        }
    }
    // If lifetime has already completed, the handler runs at once and cancels the lazy call before
    // it starts, so await throws CancellationException.
    val subscription = lifetime.invokeOnCompletion { call.cancel() }
    try {
        call.await()
    } finally {
        // Disposing the handler stops a long-lived lifetime from keeping references to calls that
        // have finished.
        subscription.dispose()
    }
}

/**
 * Returns true only when permission is required, notifications are enabled, and the user was
 * neither asked nor granted; any other combination suppresses the request.
 */
fun shouldRequestTryOnNotifications(
    requiresPermission: Boolean,
    enabled: Boolean,
    asked: Boolean,
    granted: Boolean,
): Boolean = requiresPermission && enabled && !asked && !granted

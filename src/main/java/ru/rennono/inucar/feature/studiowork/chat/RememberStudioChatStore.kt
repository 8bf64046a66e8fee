package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.ui.wiring.AccountWiring

@Composable
fun rememberStudioChatStore(
    accountId: String,
    side: StudioChatSide,
    accessToken: suspend () -> String?,
    membershipId: String? = null,
    syncStudio: (suspend () -> Boolean)? = null,
    scopeIsCurrent: () -> Boolean = { true },
    onRoleUnavailable: () -> Unit = {},
): StudioChatStore {
    val context = LocalContext.current.applicationContext
    val activeHandle = AccountWiring.currentNotificationSession()
        ?.takeIf { handle -> handle.accountId == accountId }
    // Lets the remembered lambdas read the latest callbacks without rebuilding the store.
    val accessTokenState = rememberUpdatedState(accessToken)
    val syncStudioState = rememberUpdatedState(syncStudio)
    val scopeIsCurrentState = rememberUpdatedState(scopeIsCurrent)
    val onRoleUnavailableState = rememberUpdatedState(onRoleUnavailable)
    // Keyed on the matching session, so a session change builds a new store and disposal closes
    // the old one's scope.
    val store = remember(context, activeHandle, accountId, side, membershipId) {
        val scope = StudioChatWorkScope(accountId, side, membershipId)
        // Compares the session by identity, so a newer session for the same account still makes
        // this store stale.
        val accountScopeIsCurrent = {
            activeHandle != null && activeHandle.lifetime.isActive &&
                AccountWiring.currentNotificationSession() === activeHandle &&
                scopeIsCurrentState.value()
        }
        val trustedHandle = activeHandle
        // Without a session for this account, requests go through a client whose isCurrent is
        // always false.
        val http = if (trustedHandle == null) StudioHttp(
            isCurrent = { false },
        ) else studioChatSessionHttp(
            sessions = studioChatSessions(context),
            handle = trustedHandle,
            work = scope,
            isCurrent = accountScopeIsCurrent,
            hasAccessToken = { accessTokenState.value() != null },
            onRoleUnavailable = { onRoleUnavailableState.value() },
        )
        StudioChatStore(
            directory = scope.directory(context.noBackupFilesDir),
            api = StudioChatApi(http, side, membershipId),
            allowed = accountScopeIsCurrent,
            syncMember = syncStudioState.value?.let { { syncStudioState.value?.invoke() ?: false } },
            scheduleDelivery = { scope.schedule(context) },
        )
    }
    DisposableEffect(store) { onDispose { store.closeScope() } }
    LaunchedEffect(store) { store.resumePendingDelivery() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(store, lifecycle) {
        // Keep flushing pending deliveries while the screen is started.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Cancelled below STARTED and restarted on return.
            while (true) {
                store.flush()
                delay(7_000)
            }
        }
    }
    return store
}

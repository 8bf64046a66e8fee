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
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import ru.rennono.inucar.feature.studiowork.sha256Hex
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.team.studioUuid
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * Failed queue items do not count as pending.
 */
internal fun ChatSnapshot.hasPendingDelivery(): Boolean = queue.any { !it.failed } ||
    bookingRefreshPending.isNotEmpty()

internal fun ChatNewRequest.fingerprint(): String = sha256Hex(body().toString())

/**
 * Accepts 2 bytes to 2 MiB (2,097,152) that start with the JPEG FF D8 marker.
 */
internal fun isChatJpeg(bytes: ByteArray): Boolean = bytes.size in 2..(2 * 1024 * 1024) &&
    bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

internal fun chatCacheDirectory(
    root: File,
    accountId: String,
    side: StudioChatSide,
    membershipId: String?,
): File {
    require(accountId.isNotBlank())
    // Member chats need a valid membership UUID or this throws; other sides use an empty segment.
    val membership = if (side == StudioChatSide.Member) requireNotNull(studioUuid(membershipId)) else ""
    return File(
        root,
        "studio-chat/${sha256Hex("${accountId.lowercase(Locale.ROOT)}:${side.route}:$membership")}",
    )
}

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
            foregroundFactory = studioChatSessions(context),
            trustedHandle = trustedHandle,
            scope = scope,
            scopeIsCurrent = accountScopeIsCurrent,
            foregroundCredential = { accessTokenState.value() != null },
            onRoleUnavailable = { onRoleUnavailableState.value() },
        )
        StudioChatStore(
            directory = scope.directory(context.noBackupFilesDir),
            api = StudioChatApi(http, side, membershipId),
            scopeIsCurrent = accountScopeIsCurrent,
            schedule = { scope.schedule(context) },
            syncStudio = { syncStudioState.value?.invoke() ?: false },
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

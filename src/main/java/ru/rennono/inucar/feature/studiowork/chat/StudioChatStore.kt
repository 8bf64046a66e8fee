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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.atomicWrite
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

/**
 * Per-side chat cache and send queue: the snapshot lives in [directory] and is published through
 * [snapshot]; outgoing items wait in the queue until [flush] delivers them.
 */
class StudioChatStore(
    directory: File,
    val api: StudioChatApi,
    private val allowed: () -> Boolean,
    private val dispose: () -> Unit = {},
    private val syncMember: (suspend () -> Boolean)? = null,
    internal val scheduleDelivery: (suspend () -> Unit)? = null,
) {
    internal val stateFile = File(directory, "state.json")
    internal val data = MutableStateFlow(ChatSnapshot())
    val snapshot: StateFlow<ChatSnapshot> = data.asStateFlow()
    private val lock = Mutex()
    private var loaded = false
    @Volatile
    private var closed = false

    internal fun requireCurrent() {
        if (closed || !allowed()) throw CancellationException()
    }

    /** Reads the cached snapshot from disk once (an unreadable file counts as empty). */
    suspend fun open(): ChatSnapshot = lock.withLock { load() }

    private fun load(): ChatSnapshot {
        requireCurrent()
        if (!loaded) {
            loaded = true
            val cached = runCatching {
                apiJson.decodeFromString(ChatSnapshot.serializer(), stateFile.readText())
            }.getOrNull()
            if (cached != null) data.value = cached
        }
        return data.value
    }

    private suspend fun change(wakeDelivery: Boolean = false, block: (ChatSnapshot) -> ChatSnapshot) =
        lock.withLock {
            val next = block(load())
            stateFile.parentFile?.mkdirs()
            persistSnapshot(next, wakeDelivery)
            next
        }

    suspend fun refreshList() {
        val dialogs = api.dialogs(null)
        change { it.copy(dialogs = dialogs, hasList = true) }
    }

    suspend fun refreshThread(id: String) {
        val thread = api.thread(id, null)
        change { it.copy(threads = it.threads + (id to thread)) }
    }

    /** Queues [item] unless it is invalid for this side or already queued or delivered. */
    suspend fun enqueue(item: ChatOutgoing): Boolean {
        if (!item.valid(api.side)) return false
        var added = false
        change(wakeDelivery = true) { current ->
            if (current.queue.any { it.id == item.id } || current.receipts.containsKey(item.id)) {
                current
            } else {
                added = true
                current.copy(queue = current.queue + item)
            }
        }
        return added
    }

    suspend fun queueMessage(dialogId: String, message: ChatNewMessage): Boolean =
        enqueue(ChatOutgoing(dialogId, message))

    /**
     * Sends every pending queue item in order; a failed send marks the item failed and stops.
     * After a delivery (or while one is still owed) [sync] brings the studio up to date.
     */
    suspend fun flush(sync: (suspend () -> Boolean)? = null) {
        syncMember?.let { member -> if (!member()) return }
        deliverQueue()
        if (sync != null && open().studioSyncPending) {
            val synced = sync()
            change { it.copy(studioSyncPending = !synced) }
        }
    }

    private suspend fun deliverQueue() {
        for (item in open().queue.filter { !it.failed }) {
            val ids = try {
                api.send(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                change { current ->
                    current.copy(queue = current.queue.map { if (it.id == item.id) it.copy(failed = true) else it })
                }
                return
            }
            change { current ->
                current.copy(
                    queue = current.queue.filterNot { it.id == item.id },
                    receipts = current.receipts + (item.id to ids),
                    studioSyncPending = current.studioSyncPending || api.side == StudioChatSide.Studio,
                )
            }
        }
    }

    suspend fun resumePendingDelivery() {
        if (open().hasPendingDelivery()) scheduleDelivery?.invoke()
    }

    suspend fun retry(id: String) {
        change(wakeDelivery = true) { current ->
            current.copy(queue = current.queue.map { if (it.id == id) it.copy(failed = false) else it })
        }
    }

    suspend fun discard(id: String) {
        change { current -> current.copy(queue = current.queue.filterNot { it.id == id }) }
    }

    suspend fun markRead(dialogId: String, through: String) {
        api.read(dialogId, through)
        change { current ->
            current.copy(dialogs = current.dialogs.map { if (it.id == dialogId) it.copy(unread = 0) else it })
        }
    }

    fun closeScope() {
        if (closed) return
        closed = true
        dispose()
    }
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

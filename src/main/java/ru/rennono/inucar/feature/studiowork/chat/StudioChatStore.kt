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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.atomicWrite
import ru.rennono.inucar.feature.studiowork.sha256Hex
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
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
 * [snapshot]; outgoing items wait in the queue until [flush] delivers them. [activity] tells the
 * screens what is loading, sending or failed.
 */
class StudioChatStore(
    directory: File,
    val api: StudioChatApi,
    private val allowed: () -> Boolean,
    private val dispose: () -> Unit = {},
    private val syncMember: (suspend () -> Boolean)? = null,
    internal val scheduleDelivery: (suspend () -> Unit)? = null,
    private val clock: () -> Long = studioChatClock,
) {
    internal val stateFile = File(directory, "state.json")
    private val photos = File(directory, "photos")
    internal val data = MutableStateFlow(ChatSnapshot())
    val snapshot: StateFlow<ChatSnapshot> = data.asStateFlow()
    private val status = MutableStateFlow(ChatActivity())
    val activity: StateFlow<ChatActivity> = status.asStateFlow()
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

    /**
     * Runs one read; a 429 pauses reads that aren't [force]d until the server's wait is over. False
     * when the read was skipped or failed (the failure stays in [api]'s failure state).
     */
    private suspend fun read(force: Boolean, block: suspend () -> Unit): Boolean {
        if (!force && clock() < open().rateLimitUntil) return false
        return try {
            block()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: StudioHttpError) {
            if (e.status == 429) change { it.copy(rateLimitUntil = clock() + RateLimitPause) }
            false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun refreshList(force: Boolean = false): Boolean {
        status.update { it.copy(listing = true) }
        val done = read(force) {
            val dialogs = api.dialogs(null)
            change { it.copy(dialogs = dialogs, hasList = true, hasOlderDialogs = false) }
        }
        status.update { it.copy(listing = false, listFailed = !done && api.listFailure.value != null) }
        return done
    }

    suspend fun refreshThread(id: String, force: Boolean = false): Boolean {
        status.update { it.copy(loadingDialog = id) }
        val done = read(force) {
            val thread = api.thread(id, null)
            change { current ->
                // Older pages already loaded stay in front of the fresh page.
                val kept = current.threads[id]?.messages.orEmpty()
                    .filter { old -> thread.messages.none { it.id == old.id } && old.sequence < (thread.messages.firstOrNull()?.sequence ?: Long.MAX_VALUE) }
                current.copy(
                    threads = current.threads + (id to thread.copy(messages = kept + thread.messages, hasOlder = if (kept.isEmpty()) thread.hasOlder else current.threads[id]?.hasOlder ?: thread.hasOlder)),
                    dialogs = current.dialogs.map { if (it.id == id) thread.summary else it },
                )
            }
        }
        status.update { current ->
            current.copy(
                loadingDialog = current.loadingDialog.takeUnless { it == id },
                failedDialogs = if (done) current.failedDialogs - id else current.failedDialogs + id,
            )
        }
        return done
    }

    /** Loads the page of messages before the oldest one held for [id]. */
    suspend fun loadOlder(id: String?) {
        if (id == null) return
        val held = open().threads[id] ?: return
        val oldest = held.messages.firstOrNull() ?: return
        status.update { it.copy(loadingDialog = id) }
        read(force = true) {
            val page = api.thread(id, oldest.seq)
            change { current ->
                val thread = current.threads[id] ?: return@change current
                val older = page.messages.filter { message -> thread.messages.none { it.id == message.id } }
                current.copy(threads = current.threads + (id to thread.copy(messages = older + thread.messages, hasOlder = page.hasOlder)))
            }
        }
        status.update { current -> current.copy(loadingDialog = current.loadingDialog.takeUnless { it == id }) }
    }

    /** Queues [item] unless it is invalid for this side or already queued or delivered. */
    suspend fun enqueue(item: ChatOutgoing): Boolean {
        if (!item.valid(api.side)) return false
        var added = false
        val saved = try {
            change(wakeDelivery = true) { current ->
                if (current.queue.any { it.id == item.id } || current.receipts.containsKey(item.id)) {
                    current
                } else {
                    added = true
                    current.copy(queue = current.queue + item)
                }
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        status.update { it.copy(savingFailed = !saved) }
        return saved && added
    }

    suspend fun queueMessage(dialogId: String, message: ChatNewMessage): Boolean =
        enqueue(ChatOutgoing(dialogId, message))

    /**
     * Sends every pending queue item in order; a failed send marks the item failed and stops.
     * A delivered booking confirmation of a member brings the member's book up to date through
     * [syncMember]; after a studio delivery (or while one is still owed) [sync] brings the studio up
     * to date.
     */
    suspend fun flush(sync: (suspend () -> Boolean)? = null) {
        deliverQueue()
        val member = syncMember
        if (member != null && open().bookingRefreshPending.isNotEmpty() && member()) {
            change { it.copy(bookingRefreshPending = emptySet()) }
        }
        if (sync != null && open().studioSyncPending) {
            val synced = sync()
            change { it.copy(studioSyncPending = !synced) }
        }
    }

    private suspend fun deliverQueue() {
        for (item in open().queue.filter { !it.failed }) {
            status.update { it.copy(sending = item.id) }
            val ids = try {
                api.send(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                change { current ->
                    current.copy(queue = current.queue.map { if (it.id == item.id) it.copy(failed = true) else it })
                }
                status.update { it.copy(sending = null) }
                return
            }
            val confirmed = item.message?.kind == ChatKind.confirmed
            change { current ->
                current.copy(
                    queue = current.queue.filterNot { it.id == item.id },
                    receipts = current.receipts + (item.id to ids),
                    studioSyncPending = current.studioSyncPending || api.side == StudioChatSide.Studio,
                    bookingRefreshPending = if (confirmed && api.side == StudioChatSide.Member) {
                        current.bookingRefreshPending + ids
                    } else {
                        current.bookingRefreshPending
                    },
                )
            }
            status.update { it.copy(sending = null) }
        }
    }

    suspend fun resumePendingDelivery() {
        if (open().hasPendingDelivery()) scheduleDelivery?.invoke()
    }

    /** Puts a failed item back in line; false when there is no such failed item. */
    suspend fun retry(id: String): Boolean {
        if (open().queue.none { it.id == id && it.failed }) return false
        change(wakeDelivery = true) { current ->
            current.copy(queue = current.queue.map { if (it.id == id) it.copy(failed = false) else it })
        }
        return true
    }

    suspend fun discard(id: String) {
        change { current -> current.copy(queue = current.queue.filterNot { it.id == id }) }
    }

    /** Marks [dialogId] read through its newest held message. */
    suspend fun markRead(dialogId: String) {
        val through = open().threads[dialogId]?.messages?.lastOrNull()?.id ?: return
        api.read(dialogId, through)
        change { current ->
            current.copy(dialogs = current.dialogs.map { if (it.id == dialogId) it.copy(unread = 0) else it })
        }
    }

    /**
     * A message photo (JPEG), from the cache beside the snapshot or from the server; null when it
     * can't be had. The cache keeps the newest [PhotoCacheSize] photos.
     */
    suspend fun photo(dialogId: String, photoId: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(photos, requireNotNull(studioUuid(photoId)))
        studioChatPhotoCached(file)?.let { return@withContext it }
        val bytes = try {
            requireCurrent()
            api.photo(dialogId, photoId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withContext null
        }
        if (!isChatJpeg(bytes)) return@withContext null
        photos.mkdirs()
        atomicWrite(file, bytes)
        photos.listFiles().orEmpty().sortedWith(PhotoFilesNewestFirst()).drop(PhotoCacheSize).forEach { it.delete() }
        bytes
    }

    fun closeScope() {
        if (closed) return
        closed = true
        dispose()
    }

    private companion object {
        const val RateLimitPause = 60_000L
        const val PhotoCacheSize = 60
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

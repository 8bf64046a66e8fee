package ru.rennono.inucar.feature.studiowork.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The dialogs of one chat side; [dialogId] opens that dialog at once. Nothing is loaded until the
 * side is [approved]; without a store the chat is shown as offline.
 */
@Composable
fun StudioChatInbox(
    store: StudioChatStore?,
    dialogId: String?,
    onBack: () -> Unit,
    approved: Boolean,
) {
    if (store == null || !approved) {
        BackHandler(onBack = onBack)
        InUCarState(
            InUCarStateKind.Offline,
            stringResource(R.string.studios_messages),
            Modifier.fillMaxSize(),
            stringResource(R.string.sw_funnel_inbox_offline),
        )
        return
    }
    val snapshot by store.snapshot.collectAsStateWithLifecycle()
    val activity by store.activity.collectAsStateWithLifecycle()
    val listFailure by store.api.listFailure.collectAsStateWithLifecycle()
    val dialogFailures by store.api.dialogFailures.collectAsStateWithLifecycle()
    var opened by remember(store, dialogId) { mutableStateOf(dialogId) }
    var telegram by remember(store) { mutableStateOf(false) }
    val verified = remember(store, dialogId) { mutableStateOf(false) }
    val current = opened
    BackHandler { if (current != null && current != dialogId) opened = null else onBack() }
    // The list is polled every 12 s and an open dialog every 7 s while the inbox is shown.
    LaunchedEffect(store, current) {
        loadQuietly { store.open() }
        pollStudioChat(current, store, dialogId, verified)
    }
    if (current != null) {
        // Opening a dialog marks it read once its messages are here.
        val thread = snapshot.threads[current]
        LaunchedEffect(store, current, thread?.messages?.lastOrNull()?.id) {
            if (thread != null) loadQuietly { store.markRead(current) }
        }
        if (thread == null) {
            InUCarState(
                if (dialogFailures[current] == ChatReadFailure.Offline) InUCarStateKind.Offline
                else if (dialogFailures[current] != null) InUCarStateKind.Error else InUCarStateKind.Loading,
                stringResource(R.string.studios_messages),
                Modifier.fillMaxSize(),
            )
            return
        }
        StudioChatRoom(
            store = store,
            dialog = current,
            thread = thread,
            queue = snapshot.queue,
            activity = activity,
            awaitingBooking = current in snapshot.bookingRefreshPending,
            offline = dialogFailures[current] == ChatReadFailure.Offline,
            closeLabel = R.string.w2_chat_close,
            onClose = { if (current != dialogId) opened = null else onBack() },
        )
        return
    }
    val stale = listFailure != null
    Column(Modifier.fillMaxSize()) {
        if (store.api.side == StudioChatSide.Studio) {
            InUCarButton(stringResource(R.string.w2_chat_telegram), { telegram = true }, style = InUCarButtonStyle.Text)
        }
        if (snapshot.dialogs.isEmpty()) {
            InUCarState(
                if (stale) InUCarStateKind.Offline else if (snapshot.hasList) InUCarStateKind.Empty else InUCarStateKind.Loading,
                stringResource(R.string.studios_messages),
                Modifier.fillMaxSize(),
                if (stale) stringResource(R.string.sw_funnel_inbox_offline) else null,
            )
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(InUCarSpacing.m),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                if (stale) item { Text(stringResource(R.string.w2_chat_stale), color = InUCarPalette.secondaryText, style = InUCarType.support) }
                items(snapshot.dialogs, key = { it.id }) { summary ->
                    ChatDialogRow(summary, store.api.side, ChatOpenAction({ opened = it }, summary))
                }
            }
        }
    }
    if (telegram) StudioChatTelegramForm(store.api) { telegram = false }
}

/** False when the read failed for any reason but cancellation. */
private suspend fun loadQuietly(block: suspend () -> Unit): Boolean = try {
    block()
    true
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    false
}

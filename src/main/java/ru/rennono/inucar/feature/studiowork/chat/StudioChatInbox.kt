package ru.rennono.inucar.feature.studiowork.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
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
    var opened by remember(store, dialogId) { mutableStateOf(dialogId) }
    var stale by remember(store) { mutableStateOf(false) }
    LaunchedEffect(store) {
        stale = !loadQuietly { store.open(); store.refreshList() }
    }
    val current = opened
    BackHandler { if (current != null && current != dialogId) opened = null else onBack() }
    if (current != null) {
        LaunchedEffect(store, current) { stale = !loadQuietly { store.refreshThread(current) } }
        val messages = snapshot.threads[current]?.messages.orEmpty()
        LazyColumn(
            Modifier.fillMaxSize().padding(InUCarSpacing.m),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            if (stale) item { Text(stringResource(R.string.w2_chat_stale), color = InUCarPalette.secondaryText, style = InUCarType.support) }
            items(messages, key = { it.id }) { message ->
                Column(Modifier.fillMaxWidth()) {
                    if (message.side == store.api.side.route) {
                        Text(stringResource(R.string.w2_chat_you), color = InUCarPalette.secondaryText, style = InUCarType.caption)
                    }
                    Text(message.text.orEmpty(), style = InUCarType.body)
                }
            }
        }
        return
    }
    if (snapshot.dialogs.isEmpty()) {
        InUCarState(
            if (stale) InUCarStateKind.Offline else if (snapshot.hasList) InUCarStateKind.Empty else InUCarStateKind.Loading,
            stringResource(R.string.studios_messages),
            Modifier.fillMaxSize(),
            if (stale) stringResource(R.string.sw_funnel_inbox_offline) else null,
        )
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(InUCarSpacing.m),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        if (stale) item { Text(stringResource(R.string.w2_chat_stale), color = InUCarPalette.secondaryText, style = InUCarType.support) }
        items(snapshot.dialogs, key = { it.id }) { summary ->
            Column(Modifier.fillMaxWidth().clickable { opened = summary.id }) {
                Text(
                    if (summary.unread > 0) "${summary.studioName} (${summary.unread})" else summary.studioName,
                    style = InUCarType.body,
                )
                Text(summary.vehicle, color = InUCarPalette.secondaryText, style = InUCarType.support)
                summary.lastMessage.text?.let { Text(it, color = InUCarPalette.secondaryText, style = InUCarType.caption) }
            }
        }
    }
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

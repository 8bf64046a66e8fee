package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * A member's way into the studio chat: the button shows the unread count and opens the inbox;
 * closing the inbox refreshes the member dock.
 */
@Composable
fun StudioChatEntryButton(store: StudioChatStore, onRefreshDock: () -> Unit) {
    val snapshot by store.snapshot.collectAsStateWithLifecycle()
    var open by rememberSaveable { mutableStateOf(false) }
    val unread = snapshot.dialogs.sumOf { it.unread }
    val label = stringResource(R.string.studios_messages)
    InUCarButton(if (unread > 0) "$label ($unread)" else label, { open = true }, style = InUCarButtonStyle.Secondary)
    if (open) {
        Dialog({ open = false; onRefreshDock() }, DialogProperties(usePlatformDefaultWidth = false)) {
            StudioChatInbox(store, null, { open = false; onRefreshDock() }, true)
        }
    }
}

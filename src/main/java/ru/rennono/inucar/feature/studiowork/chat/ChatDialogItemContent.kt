/*
 * Draws the dialog row for the list entry at index.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun ChatDialogItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<Any?>,
    store: StudioChatStore,
    onOpen: (String) -> Unit,
) {
    val summary = items[index] as ChatSummary
    // Remembered on onOpen and summary, so the click action stays the same object until either of
    // them changes.
    ChatDialogRow(summary, store.api.side, remember(onOpen, summary) { ChatOpenAction(onOpen, summary) })
}

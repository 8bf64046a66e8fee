package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState

/**
 * One-shot form of the thread branch in pollStudioChat, with no loop or delay.
 */
private suspend fun refreshStudioChatThread(
    store: StudioChatStore,
    current: String,
    initialDialog: String?,
    verified: MutableState<Boolean>,
) {
    val refreshed = store.refreshThread(current)
    // Mark verified only when the initially opened dialog refreshed.
    if (refreshed && current == initialDialog) verified.value = true
}

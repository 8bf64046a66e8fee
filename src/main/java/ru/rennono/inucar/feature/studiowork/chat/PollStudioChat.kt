package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun pollStudioChat(
    current: String?,
    store: StudioChatStore,
    initialDialog: String?,
    verified: MutableState<Boolean>,
) {
    // Open the store once before entering the poll loop when no dialog is selected.
    try {
        if (current == null) store.open()
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the poll stops with its scope. Any other open failure is
        // swallowed.
        throw cause
    } catch (e: Exception) {
        // A failed open does not stop polling.
    }
    // This loop never returns by itself; it ends only when the coroutine is cancelled during
    // delay.
    while (true) {
        if (current == null) {
            store.refreshList()
        } else {
            val refreshed = store.refreshThread(current)
            // Mark verified only when the initially opened dialog refreshed on this tick.
            if (refreshed && current == initialDialog) verified.value = true
        }
        // The inbox list is polled every 12 s and an open thread every 7 s.
        delay(if (current == null) 12_000L else 7_000L)
    }
}

/*
 * Retries a queued message; only on success does it flush the store and reload its dialog's
 * thread, if it has one.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal suspend fun retryQueueItem(store: StudioChatStore, item: ChatOutgoing) {
    val retried = store.retry(item.id)
    if (!retried) return
    store.flush()
    item.dialogId?.let { store.refreshThread(it) }
}

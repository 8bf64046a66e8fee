/*
 * Refreshes one dialog's thread through the chat store, passing true as the flag.
 */
package ru.rennono.inucar.feature.studiowork.chat

private class ChatThreadRefresher(
    private val store: StudioChatStore,
    private val dialog: String,
) {
    suspend fun run() = store.refreshThread(dialog, true)
}

/*
 * Reloads the chat list, passing force = true to the store's refresh.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal suspend fun refreshChatList(store: StudioChatStore) {
    store.refreshList(force = true)
}

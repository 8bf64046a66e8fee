/*
 * Removes a queued outgoing chat item from the store by id.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal suspend fun discardQueuedItem(store: StudioChatStore, item: ChatOutgoing) {
    store.discard(item.id)
}

/*
 * Flushes the store, then reloads the chat list.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState

internal suspend fun refreshChats(store: StudioChatStore, refreshing: MutableState<Boolean>) {
    // A call made while one is already running returns at once; finally clears the flag even when
    // flush or refresh throws.
    if (refreshing.value) return
    refreshing.value = true
    try {
        store.flush()
        store.refreshList()
    } finally {
        refreshing.value = false
    }
}

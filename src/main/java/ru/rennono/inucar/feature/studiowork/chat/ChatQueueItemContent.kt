/*
 * Draws the outgoing-queue row for the list entry at index, passing it the store and the
 * activity's sending value.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun ChatQueueItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<Any?>,
    store: StudioChatStore,
    activity: ChatActivity,
) {
    val item = items[index] as ChatOutgoing
    ChatQueueRow(store, item, activity.sending)
}

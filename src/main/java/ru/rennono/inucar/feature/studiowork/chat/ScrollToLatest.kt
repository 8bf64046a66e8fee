/*
 * Scrolls the list to the index in latestBottom. It jumps instantly when motion is reduced or the
 * movement is JumpToBottom, and animates otherwise.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal class ScrollToLatest(
    private val reducedMotion: Boolean,
    private val listState: LazyListState,
    private val latestBottom: State<Int>,
) {
    suspend fun run(movement: ChatScrollMovement) {
        if (reducedMotion || movement == ChatScrollMovement.JumpToBottom) {
            listState.scrollToItem(latestBottom.value)
        } else {
            listState.animateScrollToItem(latestBottom.value)
        }
    }
}

/*
 * Scrolls the chat list whenever its scroll inputs change into a movement. The current state is
 * read once to seed the previous-state holder. snapshotFlow then re-reads the tail sequence,
 * queued ids, composer focus and viewport height whenever any of them changes. ChatMovementFlow
 * turns each change into an optional movement, and ScrollToLatest performs it.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.MotionDurationScale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class ChatScrollEffect(
    private val listState: LazyListState,
    private val tailSequence: State<Long>,
    private val latestQueuedIds: State<Set<String>>,
    private val composerFocused: State<Boolean>,
    private val latestBottom: State<Int>,
) {
    suspend fun run(scope: CoroutineScope) {
        val previous = Ref.ObjectRef<ChatScrollState?>()
        // Seeding means the first snapshotFlow value is compared with this state instead of being
        // skipped for lacking a predecessor.
        previous.element = scrollState(listState, tailSequence, latestQueuedIds, composerFocused)
        // Animations are disabled system-wide when the motion scale is zero.
        val reducedMotion = scope.coroutineContext[MotionDurationScale]?.scaleFactor == 0f
        ChatMovementFlow(
            snapshotFlow {
                scrollState(listState, tailSequence, latestQueuedIds, composerFocused)
            },
            previous,
        ).collectLatest { movement -> ScrollToLatest(reducedMotion, listState, latestBottom).run(movement) }
    }

    private fun scrollState(
        listState: LazyListState,
        tailSequence: State<Long>,
        latestQueuedIds: State<Set<String>>,
        composerFocused: State<Boolean>,
    ) = ChatScrollState(
        tailSequence = tailSequence.value,
        queuedIds = latestQueuedIds.value,
        composerFocused = composerFocused.value,
        viewportHeight = listState.layoutInfo.viewportSize.height,
    )
}

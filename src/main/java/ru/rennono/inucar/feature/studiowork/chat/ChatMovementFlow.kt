/*
 * Maps chat scroll states to scroll movements through ChatMovementCollector. The previous-state
 * holder is shared by every collection, so collecting again resumes from the last state seen.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMovementFlow(
    private val source: Flow<ChatScrollState>,
    private val previous: Ref.ObjectRef<ChatScrollState?>,
) : Flow<ChatScrollMovement> {
    override suspend fun collect(collector: FlowCollector<ChatScrollMovement>) {
        source.collect(ChatMovementCollector(collector, previous))
    }
}

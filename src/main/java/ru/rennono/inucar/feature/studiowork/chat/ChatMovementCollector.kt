package ru.rennono.inucar.feature.studiowork.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMovementCollector(
    private val collector: FlowCollector<ChatScrollMovement>,
    private val previous: Ref.ObjectRef<ChatScrollState?>,
) : FlowCollector<ChatScrollState> {
    override suspend fun emit(value: ChatScrollState) {
        // The previous state is updated before emitting, so it stays current even if emit suspends.
        val movement = previous.element?.let(value::movementSince)
        previous.element = value
        // When movementSince returns null, the state is still recorded but nothing is emitted
        // downstream.
        movement?.let { collector.emit(it) }
    }
}

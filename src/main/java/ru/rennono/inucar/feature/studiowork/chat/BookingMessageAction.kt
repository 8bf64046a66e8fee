/*
 * Click handler that books an offer: it queues a new booking message through queueMessage, sharing
 * the same submitting and failure flags as other senders.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

private class BookingMessageAction(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val submissionFailed: MutableState<Boolean>,
    private val store: StudioChatStore,
    private val dialog: String,
    private val haptic: HapticFeedback,
) : () -> Unit {

    override operator fun invoke() {
        // offerId is the offer message's own id, not message.offerId as used when confirming.
        queueMessage(
            scope, submitting, submissionFailed, store, dialog, haptic,
            ChatNewMessage(kind = ChatKind.booking, offerId = message.id),
        )
    }
}

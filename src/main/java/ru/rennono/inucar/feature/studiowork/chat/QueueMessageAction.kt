/*
 * Binds the scope, submission flags, store, dialog and haptic handle once, so callers only pass
 * the message and a result callback. Each call forwards everything to queueMessage, with the
 * callback handed through unchanged, so sends here share state with BookingMessageAction.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

private class QueueMessageAction(
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val submissionFailed: MutableState<Boolean>,
    private val store: StudioChatStore,
    private val dialog: String,
    private val haptic: HapticFeedback,
) : (ChatNewMessage, (Boolean) -> Unit) -> Unit {

    override operator fun invoke(
        message: ChatNewMessage,
        onResult: (Boolean) -> Unit,
    ) = queueMessage(scope, submitting, submissionFailed, store, dialog, haptic, message, onResult)
}

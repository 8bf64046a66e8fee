/*
 * Starts offer confirmation by storing the message's offerId in confirmOffer, after clearing any
 * earlier submission failure.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState

private class ConfirmOfferAction(
    private val message: ChatMessage,
    private val submissionFailed: MutableState<Boolean>,
    private val confirmOffer: MutableState<String?>,
) : () -> Unit {

    override operator fun invoke() {
        submissionFailed.value = false
        confirmOffer.value = message.offerId
    }
}

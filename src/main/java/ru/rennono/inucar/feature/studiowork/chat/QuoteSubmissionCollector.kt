/*
 * Writes quote submission outcomes into Compose state: an accepted delivery is stored, while a
 * failure message is recorded only while delivery is still null, so failures after acceptance
 * leave failure untouched.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.feature.tryon.TryOnQuoteDelivery

private class QuoteSubmissionCollector(
    private val delivery: MutableState<TryOnQuoteDelivery?>,
    private val failure: MutableState<Int?>,
) : FlowCollector<QuoteSubmission> {
    override suspend fun emit(value: QuoteSubmission) {
        when (value) {
            is QuoteSubmission.Accepted -> delivery.value = value.delivery
            is QuoteSubmission.Failed -> if (delivery.value == null) failure.value = value.message
        }
    }
}

/*
 * A quote submission ends as either an accepted result carrying its try-on delivery, or one of two
 * failure constants, each holding the string resource for its message.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.annotation.StringRes
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.tryon.TryOnQuoteDelivery

sealed interface QuoteSubmission {
    data class Accepted(val delivery: TryOnQuoteDelivery) : QuoteSubmission

    enum class Failed(@StringRes val message: Int) : QuoteSubmission {
        Photos(R.string.swb_chat_photo_failed),
        Save(R.string.swb_chat_enqueue_failed),
    }
}

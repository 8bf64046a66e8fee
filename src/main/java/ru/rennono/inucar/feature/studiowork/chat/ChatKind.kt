/*
 * Chat entry kinds, each carrying the string resource shown as its title.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.annotation.StringRes
import kotlinx.serialization.Serializable
import ru.rennono.inucar.R

/**
 * Encoded by constant name, so renaming one changes the serialized form.
 */
@Serializable
enum class ChatKind(@StringRes val title: Int) {
    request(R.string.swb_chat_request),
    message(R.string.swb_chat_photo),
    offer(R.string.swb_chat_offer),
    booking(R.string.swb_chat_booking),
    confirmed(R.string.swb_chat_confirmed),
}

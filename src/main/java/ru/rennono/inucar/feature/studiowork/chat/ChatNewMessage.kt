/*
 * Models an outgoing chat message whose kind decides which optional fields matter; valid checks
 * those fields against the sending side, and body turns the message into a JsonObject through
 * chatWireJson.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import ru.rennono.inucar.feature.studiowork.team.studioUuid

@Serializable
data class ChatNewMessage(
    val kind: ChatKind,
    val text: String? = null,
    val photo: String? = null,
    val priceRubles: Long? = null,
    val timing: String? = null,
    val includes: String? = null,
    val offerId: String? = null,
    val day: String? = null,
    val operationId: String = UUID.randomUUID().toString(),
) {
    // Whether this message may be sent by the given chat side.
    fun valid(side: StudioChatSide, now: Instant = Instant.now()): Boolean = when (kind) {
        ChatKind.message -> chatTextValid(text.orEmpty(), 2000) &&
            (!text.isNullOrBlank() || photo != null) &&
            (photo == null || photo.length <= 2796204)
        // An offer comes only from the studio side, with a price from 1 to 100_000_000 inclusive
        // and non-empty timing and includes, so a priceRubles of 0 fails.
        ChatKind.offer -> side.isStudio && priceRubles != null && priceRubles in 1..100_000_000 &&
            chatTextValid(timing.orEmpty(), 120, required = true) &&
            chatTextValid(includes.orEmpty(), 1000, required = true)
        ChatKind.booking -> !side.isStudio && studioUuid(offerId) != null
        // A confirmation also needs a day that validChatDay accepts relative to now.
        ChatKind.confirmed -> side.isStudio && studioUuid(offerId) != null && validChatDay(day, now)
        // A request kind is never accepted.
        ChatKind.request -> false
    }

    fun body(): JsonObject = chatWireJson.encodeToJsonElement(serializer(), this).jsonObject
}

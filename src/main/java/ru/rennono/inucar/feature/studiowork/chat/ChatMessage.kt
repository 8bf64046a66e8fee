/*
 * Holds one serializable chat message, with its ordering taken from seq and its authorship judged
 * against the viewer's side.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val seq: String,
    val side: String,
    val kind: ChatKind,
    val createdAt: String,
    val text: String? = null,
    val photoId: String? = null,
    val offer: ChatOffer? = null,
    val offerId: String? = null,
) {
    /**
     * A seq that isn't a number, such as "abc", gives -1.
     */
    val sequence: Long get() = seq.toLongOrNull() ?: -1L

    fun fromYou(side: StudioChatSide): Boolean =
        this.side == if (side.isStudio) "studio" else "client"
}

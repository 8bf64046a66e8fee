/*
 * Serializable outgoing chat entry whose id mirrors the operationId of the request or message it
 * wraps; the two secondary constructors each fill exactly one payload, and valid checks that shape
 * for the sending side.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable
import ru.rennono.inucar.feature.studiowork.team.studioUuid

@Serializable
data class ChatOutgoing(
    val id: String,
    val dialogId: String? = null,
    val request: ChatNewRequest? = null,
    val message: ChatNewMessage? = null,
    val failed: Boolean = false,
    val quoteBodyHash: String? = null,
) {
    /**
     * Request form: dialogId and message stay null, so valid takes the client-only branch.
     */
    constructor(request: ChatNewRequest) : this(
        id = request.operationId,
        request = request,
    )

    /**
     * Message form for an existing dialog; request stays null.
     */
    constructor(dialogId: String, message: ChatNewMessage) : this(
        id = message.operationId,
        dialogId = dialogId,
        message = message,
    )

    // An entry carries either a new request (client only) or a message into an existing dialog.
    fun valid(side: StudioChatSide): Boolean {
        if (studioUuid(id) == null) return false
        val newRequest = request
        if (newRequest != null) {
            return side == StudioChatSide.Client &&
                dialogId == null &&
                this.message == null &&
                id == newRequest.operationId &&
                newRequest.valid()
        }
        // Neither payload set means invalid.
        val newMessage = message ?: return false
        return studioUuid(dialogId) != null &&
            id == newMessage.operationId &&
            newMessage.valid(side) &&
            chatBodyFits(newMessage.body().toString())
    }
}

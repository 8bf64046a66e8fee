/*
 * Parses a chat push route into a dialog id and chat side, and reveals that side only to the
 * account it was addressed to, so a push is ignored on any other signed-in account.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.net.URI
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/** Chat push route `inucar://chat/<dialog>[?side=studio]`, addressed to a single account. */
internal class StudioChatNotification private constructor(
    val dialogId: String,
    private val recipientAccountId: String,
    private val side: StudioChatSide,
) {
    /**
     * Returns null for any other or missing account.
     */
    fun sideFor(accountId: String?): StudioChatSide? = side.takeIf { accountId == recipientAccountId }

    companion object {
        fun parse(value: String, recipientAccountId: String): StudioChatNotification? {
            if (recipientAccountId.isBlank()) return null
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            // Only the exact form is accepted: scheme inucar, authority chat, no fragment.
            if (uri.scheme != "inucar" || uri.rawAuthority != "chat" || uri.rawFragment != null) return null
            val dialogId = uri.rawPath?.takeIf { it.startsWith('/') }?.drop(1)
                ?.let(::studioUuid) ?: return null
            // Any query other than exactly side=studio rejects the route.
            val side = when (uri.rawQuery) {
                null -> StudioChatSide.Client
                "side=studio" -> StudioChatSide.Studio
                else -> return null
            }
            return StudioChatNotification(dialogId, recipientAccountId, side)
        }
    }
}

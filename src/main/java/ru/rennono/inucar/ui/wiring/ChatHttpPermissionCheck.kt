/*
 * Packs the five inputs of DirectoryWiring.`chatStore$permitted` into a no-argument Boolean
 * function, so the check can be handed on as a () -> Boolean and re-evaluated on each call.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.ui.shell.StudioMemberMode

private class ChatHttpPermissionCheck(
    private val scope: WiringScope,
    private val side: StudioChatSide,
    private val mode: StudioMemberMode,
    private val membershipId: String,
    private val handle: SessionHandle,
) : () -> Boolean {
    override fun invoke(): Boolean = DirectoryWiring.`chatStore$permitted`(
        scope, side, mode, membershipId, handle,
    )
}

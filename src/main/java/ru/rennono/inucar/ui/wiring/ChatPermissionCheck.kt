/*
 * Captures the scope, chat side, member mode, membership id and session handle, and on each invoke
 * asks DirectoryWiring.`chatStore$permitted` with them, exposing the check as a plain () ->
 * Boolean.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.ui.shell.StudioMemberMode

private class ChatPermissionCheck(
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

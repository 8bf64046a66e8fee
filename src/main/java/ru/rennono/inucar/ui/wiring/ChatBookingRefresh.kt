/*
 * Binds a member mode, session handle, membership id and wiring scope so that a later no-argument
 * suspend call refreshes after a chat booking, passing the scope's isCurrent check along.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.ui.shell.StudioMemberMode

private class ChatBookingRefresh(
    private val mode: StudioMemberMode,
    private val handle: SessionHandle,
    private val membershipId: String,
    private val scope: WiringScope,
) {
    suspend operator fun invoke(): Boolean = mode.refreshAfterChatBooking(
        handle, membershipId, scope::isCurrent,
    )
}

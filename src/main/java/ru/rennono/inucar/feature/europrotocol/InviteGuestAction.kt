/*
 * Sends the guest invite; its callback sets the sent status, and a false result sets the wait
 * status.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.R

internal suspend fun sendInviteGuest(
    exchange: EuroExchange,
    draft: EuroDraft,
    state: EuroWizardState
) {
    val sent = exchange.sendGuest(draft) {
        state.status = R.string.europrotocol_invite_guest_sent
    }
    if (!sent) state.status = R.string.europrotocol_invite_a_wait
}

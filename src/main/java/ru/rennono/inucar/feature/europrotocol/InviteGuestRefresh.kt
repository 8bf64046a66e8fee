/*
 * Refreshes the guest invite; a false result sets the wait status, otherwise status is untouched.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.R

internal suspend fun refreshInviteGuest(
    exchange: EuroExchange,
    draft: EuroDraft,
    state: EuroWizardState
) {
    val refreshed = exchange.refreshGuest(draft)
    if (!refreshed) state.status = R.string.europrotocol_invite_a_wait
}

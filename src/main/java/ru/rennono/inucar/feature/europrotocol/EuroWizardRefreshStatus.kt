/*
 * Sets the wizard status text to a received or waiting message based on what refreshOwner returns.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.R

internal suspend fun euroWizardRefreshStatus(state: EuroWizardState,
    exchange: EuroExchange, draft: EuroDraft,
) {
    // A true result selects the received string and a false result selects the wait string.
    state.status = (if (exchange.refreshOwner(draft)) {
        R.string.europrotocol_invite_b_received
    } else R.string.europrotocol_invite_b_wait)
}

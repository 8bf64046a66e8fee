/*
 * Starts email verification for account deletion under the session, then resets the deletion flow
 * to that step with the returned exchange and an empty code.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.account.AccountDeletionFlow
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.ui.wiring.AccountWiring

private suspend fun InUCarViewModel.requestDeletionCode(handle: SessionHandle, step: DeletionStep.Email) {
    val exchange = AccountWiring.withSession(handle) { authorization ->
        api.startEmail(
            email = step.address,
            language = AppLanguage.current().tag,
            accessToken = authorization,
        )
    }
    // Clears any previously typed code so it is entered for the new exchange.
    currentDeletion.value = AccountDeletionFlow(
        step = step.copy(start = exchange, code = ""),
    )
}

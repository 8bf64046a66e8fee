/*
 * Closes one invite's guest session with the Ended closure, where EuroExpireGuest uses Expired.
 */
package ru.rennono.inucar.feature.europrotocol

internal class EuroGuestEndedAction(
    private val state: EuroWizardState,
    private val invite: EuroInvite,
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.endGuest(invite, EuroGuestClosure.Ended)
    }
}

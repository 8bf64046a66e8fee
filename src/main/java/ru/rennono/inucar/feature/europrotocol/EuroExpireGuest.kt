/*
 * When invoked, ends the stored guest visit with the Expired closure, or throws
 * IllegalStateException before endGuest if the draft has no invite.
 */
package ru.rennono.inucar.feature.europrotocol

private class EuroExpireGuest(
    private val state: EuroWizardState,
    private val guestVisit: StoredEuroGuest,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val guestInvite = checkNotNull(guestVisit.draft.guestInvite)
        state.endGuest(guestInvite, EuroGuestClosure.Expired)
    }
}

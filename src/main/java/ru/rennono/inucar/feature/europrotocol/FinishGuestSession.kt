/*
 * Finishes the guest side of the exchange for this invite, with a block that validates the current
 * draft.
 */
package ru.rennono.inucar.feature.europrotocol

private class FinishGuestSession(
    private val exchange      : EuroExchange,
    private val invite        : EuroInvite,
    private val state         : EuroWizardState,
) {
    suspend operator fun invoke() {
        // Checks run in order, and the first failure throws IllegalStateException: no draft, a
        // failed save, unreadable sources, then a confirm denial.
        exchange.finishGuest(invite) {
            val draft = state.currentDraft() ?: error("Гость отправил пустой черновик")
            val save = state.draftSaveVerdict(draft)
            if (save is EuroDraftSaveVerdict.Failed) error(save.reason)
            if (state.unreadableSourcesMessage(draft) != null) error("Событие записи не полностью загружено")
            val deny  = state.confirmVerdict(draft)
            if (deny != null) error(deny)
        }
    }
}

package ru.rennono.inucar.feature.europrotocol

internal suspend fun EuroWizardState.commitInvite(
    invite: EuroInvite?,
    draft: EuroDraft,
    isCurrent: () -> Boolean,
    api: EuroInviteApi,
) {
    val id = invite ?: EuroInvite.owner()
    // Without an existing invite the draft first gets the owner's one.
    if (invite == null) {
        commit(draft.copy(ownerInvite = id, invitePublished = false))
    }
    request(isCurrent, api, EuroOperation.Create, id)
    // Throws IllegalStateException if draft is null once the request returns.
    commit(checkNotNull(this.draft).copy(invitePublished = true))
}

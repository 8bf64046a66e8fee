/*
 * Holds the studio trial form's state. rebind moves it to a new session and scope and resets every
 * other field to its default, keeping the draft and its errors only when keepsDraftFor allows.
 */
package ru.rennono.inucar.feature.studios

data class StudioTrialState(
    val session: StudioTrialSession? = null,
    val draftScope: String? = null,
    val draft: StudioTrialDraft = StudioTrialDraft(),
    val errors: Map<TrialField, Int> = emptyMap(),
    val ready: Boolean = false,
    val sending: Boolean = false,
    val pending: Boolean = false,
    val failure: TrialFailure? = null,
    val record: StudioTrialRecord? = null,
) {
    // The draft carries over only for the same account and the same draft scope.
    fun keepsDraftFor(next: StudioTrialSession?, scope: String): Boolean =
        session != null && next != null && session.accountId == next.accountId &&
            draftScope == scope

    /**
     * Example: the same accountId and the same scope keep the draft and errors. A different
     * account, a null session on either side, or another scope start from an empty draft.
     */
    fun rebind(next: StudioTrialSession?, scope: String): StudioTrialState {
        val cleared = StudioTrialState(session = next, draftScope = scope)
        return if (keepsDraftFor(next, scope)) cleared.copy(
            draft = draft,
            errors = errors,
        ) else cleared
    }
}

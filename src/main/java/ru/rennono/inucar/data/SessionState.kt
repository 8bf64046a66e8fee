/*
 * Lists the five session states, from restoring at startup through active, signed out and locked
 * to clearing; Active also carries the profile, the optional provider and email, and an offline
 * flag.
 */
package ru.rennono.inucar.data

/** Only [Active] carries a [SessionHandle]. */
sealed interface SessionState {
    data object Restoring : SessionState

    data class Active(
        val handle: SessionHandle,
        val profile: Account,
        val provider: String?,
        val email: String?,
        val offlineLocal: Boolean = false,
    ) : SessionState

    data class SignedOut(val expired: Boolean = false) : SessionState
    data class Locked(val clearReason: SessionClearReason? = null) : SessionState
    data object Clearing : SessionState
}

/*
 * Bundles a session with its sending, pending, failure and accepted-record status.
 */
package ru.rennono.inucar.feature.studios

data class StudioTrialUpdate(
    val session: StudioTrialSession,
    val sending: Boolean = false,
    val pending: Boolean = false,
    val failure: TrialFailure? = null,
    val accepted: StudioTrialRecord? = null,
)

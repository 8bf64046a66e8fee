/*
 * Sealed set of outcomes from starting a check; only Started carries a CheckReply.
 */
package ru.rennono.inucar.feature.dossier

sealed interface CheckStartOutcome {
    data class Started(val reply: CheckReply) : CheckStartOutcome

    data object Obsolete : CheckStartOutcome

    data object ConsentRequired : CheckStartOutcome

    data object ConsentFailed : CheckStartOutcome
}

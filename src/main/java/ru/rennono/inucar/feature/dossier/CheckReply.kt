package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

/**
 * Only status must be present when decoding; the other fields default to null.
 */
@Serializable
data class CheckReply(
    val status: String,
    val check: CheckRecord? = null,
    val availableTryons: Int? = null
) {
    /** The reply's check when it is for [target]; a reply about another vehicle is ignored. */
    fun checkFor(target: CheckTarget): CheckRecord? = check?.takeIf { target.matches(it.target) }
}

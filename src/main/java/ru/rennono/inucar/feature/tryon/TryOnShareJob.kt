/*
 * Holds a serializable job's id and status, rejecting any id not matching tryOnIdentifier.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
public data class TryOnShareJob(
    val id: String,
    val status: JobStatus,
) {
    init {
        // A non-matching id makes construction throw IllegalArgumentException.
        require(id.matches(tryOnIdentifier)) { "Failed requirement." }
    }
}

/*
 * Serializable record of a finished try-on; construction throws unless jobId, and any non-null
 * studioCarId, match tryOnIdentifier.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class CompletedTryOn(
    val jobId: String,
    val look: TryOnLook,
    val studioCarId: String? = null,
    val submissionKey: String? = null,
) {
    init {
        require(tryOnIdentifier.matches(jobId))
        require(studioCarId == null || tryOnIdentifier.matches(studioCarId))
    }
}

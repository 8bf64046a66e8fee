/*
 * Serializable record of one try-on for an account: its look, optional job and status, credit
 * state and flags. replaceScheduledWork is left out of the serialized form, so decoding always
 * gives false.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PendingTryOn(
    val accountId: String,
    val key: String,
    val look: TryOnLook,
    val jobId: String? = null,
    val status: JobStatus? = null,
    val creditState: CreditState? = null,
    val paused: Boolean = false,
    val studioCarId: String? = null,
    val confirmedForUpload: Boolean = false,
    val staging: Boolean = false,
    @Transient val replaceScheduledWork: Boolean = false,
) {
    /**
     * True only once the try-on is confirmed for upload and no job id has been set yet.
     */
    val needsUpload: Boolean
        get() = confirmedForUpload && jobId == null

    /**
     * Construction and copy throw IllegalArgumentException when any id that is not null fails
     * tryOnIdentifier.
     */
    init {
        require(tryOnIdentifier.matches(accountId))
        require(tryOnIdentifier.matches(key))
        require(jobId == null || tryOnIdentifier.matches(jobId))
        require(studioCarId == null || tryOnIdentifier.matches(studioCarId))
    }
}

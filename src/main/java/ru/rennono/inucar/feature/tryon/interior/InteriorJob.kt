/*
 * Holds one serializable interior render job, rejects any other kind when built, and converts to
 * the shared RenderJob form.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.time.Instant
import kotlinx.serialization.Serializable
import ru.rennono.inucar.feature.tryon.CreditState
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.RenderJob

@Serializable
data class InteriorJob(
    val id: String,
    val kind: String,
    val status: JobStatus,
    val creditState: CreditState,
    val expiresAt: String? = null,
    val failureReason: String? = null,
    val downloadUrl: String? = null,
) {
    init {
        // Construction throws IllegalArgumentException unless kind is exactly "interior".
        require(kind == "interior")
        // Builds the shared form right away; the result is not kept.
        asSharedJob()
    }

    fun asSharedJob(): RenderJob = RenderJob(id, status, creditState, failureReason, downloadUrl)

    /**
     * Parsed again on every read; null when expiresAt is null, and Instant.parse throws
     * DateTimeParseException on malformed text.
     */
    val expiry: Instant? get() = expiresAt?.let { Instant.parse(it) }
}

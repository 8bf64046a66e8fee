package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding runs these init checks too, so a payload that breaks any of them fails with
 * IllegalArgumentException instead of yielding a job.
 */
@Serializable
data class RenderJob(
    val id: String,
    val status: JobStatus,
    val creditState: CreditState,
    /**
     * Non-null only for a [JobStatus.Failed] job.
     */
    val failureReason: String? = null,
    /**
     * Set only on a [JobStatus.Ready] job.
     */
    val downloadUrl: String? = null,
    /**
     * Same constraints as [downloadUrl].
     */
    val sourceDownloadUrl: String? = null,
    val thumbnailUrl: String? = null,
    val kind: String? = null,
    @SerialName("look") val lookJson: JsonObject? = null,
    val expiresAt: String? = null,
) {
    init {
        // matches must cover the whole id, so an id that only contains a match is rejected.
        require(tryOnIdentifier.matches(id))
        // A failure reason is only allowed on a failed job.
        require(failureReason == null || status == JobStatus.Failed)
        // Result URLs are only allowed once the job is ready.
        if (status != JobStatus.Ready) {
            require(
                listOf(downloadUrl, sourceDownloadUrl, thumbnailUrl).all { it == null },
            )
        }
    }

    /**
     * A job is finished once it has failed, or is ready with a non-blank
     * [downloadUrl].
     */
    val finished: Boolean
        get() {
            if (status == JobStatus.Failed) return true
            // A ready job whose downloadUrl is null, empty or only whitespace still counts as
            // unfinished.
            return status == JobStatus.Ready && !downloadUrl.isNullOrBlank()
        }

    /**
     * Whether [next] may replace this job. It must have the same id; a
     * running job is never moved back to queued, and a ready or failed job
     * only accepts a job with the same status. Any other same-id candidate
     * is accepted.
     */
    fun accepts(next: RenderJob): Boolean {
        if (id != next.id) return false
        when (status) {
            // A queued job accepts a candidate of any status, including another queued one.
            JobStatus.Queued -> Unit
            JobStatus.Running -> if (next.status == JobStatus.Queued) return false
            JobStatus.Ready, JobStatus.Failed -> if (next.status != status) return false
        }
        return true
    }
}

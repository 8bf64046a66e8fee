/*
 * Picks a RenderJob URL for each media kind; Thumbnail falls back to downloadUrl when thumbnailUrl
 * is null.
 */
package ru.rennono.inucar.feature.tryon

enum class ResultMedia {
    Before,
    After,
    Thumbnail;

    fun url(job: RenderJob) = when (this) {
        Before -> job.sourceDownloadUrl
        After -> job.downloadUrl
        Thumbnail -> job.thumbnailUrl ?: job.downloadUrl
    }
}

/*
 * Stores a try-on result in TryOnResultCache, keyed by owner and the reference's job id. The
 * after-image bytes are always passed, and the before-image bytes are passed only when a before
 * frame exists.
 */
package ru.rennono.inucar.feature.tryon

internal class PinCacheWrite(
    private val cache: TryOnResultCache,
    private val owner: String,
    private val reference: ResultReference,
    private val afterFrame: DownloadedMedia,
    private val beforeFrame: DownloadedMedia?,
) {
    fun run() {
        cache.pin(
            owner = owner,
            jobId = reference.jobId,
            after = afterFrame.image.bytes,
            before = beforeFrame?.image?.bytes,
        )
    }
}

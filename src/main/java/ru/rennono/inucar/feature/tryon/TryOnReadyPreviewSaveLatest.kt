/*
 * Saves the downloaded after frame's bytes as the latest image for the reference's job under this
 * owner, with the write running on the IO dispatcher.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TryOnResultCache.tryOnReadyPreviewSaveLatest(
    owner: String,
    reference: ResultReference,
    afterFrame: DownloadedMedia,
) {
    withContext(Dispatchers.IO) { rememberLatest(owner, reference.jobId, afterFrame.image.bytes) }
}

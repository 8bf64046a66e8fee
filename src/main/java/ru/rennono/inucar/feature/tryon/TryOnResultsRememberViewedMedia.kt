/*
 * Saves the bytes of a viewed result image to the result cache, doing the blocking write on the IO
 * dispatcher.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rememberViewedMedia(
    cache: TryOnResultCache,
    owner: String,
    jobId: String,
    kind: ResultMedia,
    bytes: ByteArray
) {
    withContext(Dispatchers.IO) {
        cache.rememberViewed(owner, jobId, kind, bytes)
    }
}

/*
 * Loads a result's before image on the IO dispatcher. If the cache holds none, it falls back to
 * the operation store's latest source for that job.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TryOnResultCache.beforeMedia(
    owner: String,
    reference: ResultReference,
    operationStore: TryOnOperationStore,
): ByteArray? = withContext(Dispatchers.IO) {
    media(owner, reference.jobId, ResultMedia.Before) ?: operationStore.latestSource(owner, reference.jobId)
}

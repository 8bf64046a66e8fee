package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rememberResultMediaLoad(
    api: TryOnApi,
    cache: TryOnResultCache,
    store: TryOnOperationStore,
    owner: String,
    reference: ResultReference,
    kind: ResultMedia,
    online: Boolean
): DownloadedMedia? {
    // A missing result returns null before anything is cached.
    val bytes = resultMedia(api, cache, store, owner, reference, kind, online) ?: return null
    val frame = withContext(Dispatchers.Default) { tryOnResultsFrame(bytes) }
    // Runs after the frame is built, so bytes that fail to decode are never remembered.
    rememberViewedMedia(cache, owner, reference.jobId, kind, bytes)
    return frame
}

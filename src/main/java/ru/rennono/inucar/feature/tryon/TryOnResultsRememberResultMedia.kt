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

/**
 * A result image: the copy kept on this device first, then (online) the server's; a missing
 * "before" falls back to the source photo kept with the operation.
 */
internal suspend fun resultMedia(
    api: TryOnApi,
    cache: TryOnResultCache,
    store: TryOnOperationStore,
    owner: String,
    reference: ResultReference,
    media: ResultMedia,
    online: Boolean,
): ByteArray? {
    val kept = withContext(Dispatchers.IO) { cache.media(owner, reference.jobId, media) }
    if (kept != null) return kept
    val url = if (media == ResultMedia.Before) reference.before else reference.after
    val fetched = if (online) api.media(owner, reference.jobId, media, url) else null
    return fetched ?: if (media == ResultMedia.Before) withContext(Dispatchers.IO) { store.latestSource(owner, reference.jobId) } else null
}

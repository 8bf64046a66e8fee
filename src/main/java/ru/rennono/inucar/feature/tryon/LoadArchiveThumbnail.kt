/*
 * Builds a garage card's thumbnail bitmap: cached bytes are read on the IO dispatcher, the server
 * is asked only on a cache miss while online, and decoding runs on the Default dispatcher.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Грузит мини-фото операции из кэша, а при его отсутствии и наличии сети — с сервера. */
internal suspend fun loadArchiveThumbnail(
    online: Boolean,
    api: TryOnApi,
    owner: String,
    item: TryOnGarageItem,
    cache: TryOnResultCache
): Bitmap? {
    val stored = withContext(Dispatchers.IO) {
        storedMedia(cache, owner, item, ResultMedia.Thumbnail)
    }
    // The request starts from thumbnailUrl, or downloadUrl when that is null.
    val loadedFresh = if (stored == null && online) {
        api.media(
            owner = owner,
            jobId = item.renderJobId,
            kind = ResultMedia.Thumbnail,
            initialUrl = item.thumbnailUrl ?: item.downloadUrl
        )
    } else {
        null
    }
    val bytes = stored ?: loadedFresh ?: return null
    val bitmap = withContext(Dispatchers.Default) { decodePreview(bytes) }
    // Only freshly downloaded bytes are written back; cached ones are already stored.
    if (loadedFresh != null) {
        rememberViewedMedia(
            cache = cache,
            owner = owner,
            jobId = item.renderJobId,
            kind = ResultMedia.Thumbnail,
            bytes = loadedFresh
        )
    }
    return bitmap
}

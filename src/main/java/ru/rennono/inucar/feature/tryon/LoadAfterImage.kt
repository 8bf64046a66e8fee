/*
 * Fetches a job's final photo through resultMedia, builds an export image from it off the main
 * thread, records the bytes as viewed in the cache, then bumps a Compose counter.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает итоговое фото операции и увеличивает счётчик попыток загрузки. */
internal suspend fun loadAfterImage(
    api: TryOnApi,
    cache: TryOnResultCache,
    store: TryOnOperationStore,
    owner: String,
    reference: ResultReference,
    online: Boolean,
    afterAttempt: MutableIntState
): ExportImage? {
    val bytes = resultMedia(
        api = api,
        cache = cache,
        store = store,
        owner = owner,
        reference = reference,
        media = ResultMedia.After,
        online = online
    ) ?: return null
    val image = withContext(Dispatchers.Default) { exportImageOf(bytes) }
    rememberViewedMedia(cache, owner, reference.jobId, ResultMedia.After, bytes)
    // The counter grows only after a successful fetch and conversion; a null fetch returns early
    // and leaves it unchanged.
    afterAttempt.intValue = afterAttempt.intValue + 1
    return image
}

internal fun exportImageOf(bytes: ByteArray): ExportImage = ExportImageBuilder(bytes).run()

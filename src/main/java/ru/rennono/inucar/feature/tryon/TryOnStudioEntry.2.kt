package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Доставка готовых итогов TryOn в студию аккаунта [TryOnStudioEntry.accountId]:
 * для каждой ожидающей доставки скачивается итоговое изображение и сохраняется
 * через [TryOnStudioEntry.saveResult]; при успехе доставка помечается выполненной.
 */
suspend fun deliverTryOnStudioResults(
    entry: TryOnStudioEntry,
    store: TryOnOperationStore,
    api: TryOnApi,
) {
    val accountId = entry.accountId
    val deliveries = withContext(Dispatchers.IO) { store.studioDeliveries(accountId) }
    for (delivery in deliveries) {
        loadForTryOn {
            // A null image skips this delivery without marking it, so it stays pending for a later
            // run.
            val png = api.media(accountId, delivery.jobId, ResultMedia.After, null) ?: return@loadForTryOn
            if (entry.saveResult(checkNotNull(delivery.studioCarId), delivery.jobId, png)) {
                // Marked only after saveResult returns true; a failed save leaves the delivery
                // pending.
                withContext(Dispatchers.IO) { store.markStudioDelivered(accountId, delivery) }
            }
        }
    }
}

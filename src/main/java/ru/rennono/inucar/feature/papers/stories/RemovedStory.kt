package ru.rennono.inucar.feature.papers.stories

import java.time.Instant

import kotlinx.serialization.Serializable

import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Корзина: запись истории плюс метка её удаления.
 */
@Serializable
data class RemovedStory(
    val record: SyncRecord,
    /** Метка удаления строкой; разбирается в [removed]. */
    val removedAt: String,
) {
    /** Время удаления; неразборчивая метка даёт [Instant.EPOCH]. */
    val removed: Instant
        get() = parseInstant(removedAt) ?: Instant.EPOCH
}

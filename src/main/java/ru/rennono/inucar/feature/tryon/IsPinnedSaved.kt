package ru.rennono.inucar.feature.tryon

/** Проверяет, закреплена ли уже текущая операция. */
internal suspend fun isPinnedSaved(
    cache: TryOnResultCache,
    owner: String,
    reference: ResultReference
): Boolean =
    cache.isPinned(owner, reference.jobId)

package ru.rennono.inucar.feature.tryon

/** Проверяет, есть ли в кэше исходный снимок для операции. */
internal suspend fun hasCachedSource(
    cache: TryOnResultCache,
    owner: String,
    reference: ResultReference
): Boolean =
    cache.hasSource(owner, reference.jobId)

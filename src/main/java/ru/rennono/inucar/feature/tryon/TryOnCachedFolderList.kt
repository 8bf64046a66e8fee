package ru.rennono.inucar.feature.tryon

/** Возвращает закэшированные результаты папки. */
fun cachedFolderList(
    resultCache: TryOnResultCache,
    owner: String
): List<TryOnGarageItem> = resultCache.list(owner)

package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Запоминает список результатов папки в IO. */
suspend fun rememberFolderListOnIo(
    resultCache: TryOnResultCache,
    owner: String,
    data: List<TryOnGarageItem>
) = withContext(Dispatchers.IO) { rememberFolderList(resultCache, owner, data) }

package ru.rennono.inucar.feature.tryon

/** Запоминает список результатов папки в кэше. */
fun rememberFolderList(
    resultCache: TryOnResultCache,
    owner: String,
    data: List<TryOnGarageItem>
) {
    // Runs on the caller's thread; rememberFolderListOnIo wraps it for IO dispatch.
    resultCache.rememberList(owner, data)
}

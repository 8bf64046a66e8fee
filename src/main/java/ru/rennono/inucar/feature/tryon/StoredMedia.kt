package ru.rennono.inucar.feature.tryon

/** Возвращает локальное фото только для владельца и операции карточки. */
internal suspend fun storedMedia(
    cache: TryOnResultCache,
    owner: String,
    item: TryOnGarageItem,
    kind: ResultMedia
): ByteArray? =
    cache.media(owner, item.renderJobId, kind)

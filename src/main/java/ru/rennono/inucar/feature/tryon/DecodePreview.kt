package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

/** Декодирует уменьшенное превью фото. */
internal suspend fun decodePreview(bytes: ByteArray): Bitmap =
    TryOnPhotos.preview(bytes, dimension = 420)

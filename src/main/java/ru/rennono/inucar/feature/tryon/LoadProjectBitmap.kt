package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Строит превью проекта из [bytes] на фоновом диспетчере.
 */
internal suspend fun previewProjectBytes(bytes: ByteArray): Bitmap = withContext(Dispatchers.Default) {
    // Runs off the main thread; the preview's longest edge is capped at 1400.
    TryOnPhotos.preview(bytes, dimension = 1400)
}

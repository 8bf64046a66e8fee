/*
 * Runs lab frame recoloring on the Default dispatcher, so pixel work does not block the calling
 * thread.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renderLabFrameInBackground(
    current: LabPhotoFrame,
    mask: PreparedTryOnPhotoMask,
    film: Film
): Bitmap = withContext(Dispatchers.Default) {
    renderLabFrame(current, mask, film)
}

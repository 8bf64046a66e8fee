/*
 * Recolors the frame's bitmap with the prepared mask and film, and returns the resulting bitmap.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

internal suspend fun renderLabFrame(
    current: LabPhotoFrame,
    mask: PreparedTryOnPhotoMask,
    film: Film
): Bitmap = recolorLabFrame(current.bitmap, mask, film)

package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

/**
 * Recolours the masked area of the frame with the film's colours.
 * Returns the frame unchanged when there is no mask, no film or no readable film colour.
 */
suspend fun recolorLabFrame(
    bitmap: Bitmap,
    mask: PreparedTryOnPhotoMask?,
    film: Film?,
): Bitmap {
    // A null film also returns here, through the null hex.
    val colorInt = parsePhotoFilmHex(film?.hex) ?: return bitmap
    if (mask == null || film == null) return bitmap
    val pixels = mask.recolor(colorInt, parsePhotoFilmHex(film.secondaryHex), film.finish)
    // The mask's pixel array must hold at least width times height entries for the frame's size.
    return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
}

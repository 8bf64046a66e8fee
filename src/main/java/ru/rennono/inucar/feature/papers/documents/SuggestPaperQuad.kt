package ru.rennono.inucar.feature.papers.documents

import android.graphics.Bitmap

/**
 * x and y must lie in 0..1. For example, a width of 100 maps x = 1.0 to column 99.
 */
internal fun suggestPaperQuad(bitmap: Bitmap) = detectPaperQuad { x, y ->
    val pixel = bitmap.getPixel(
        (x * (bitmap.width - 1)).toInt(),
        (y * (bitmap.height - 1)).toInt()
    )
    // Weighted luminance of the sampled pixel, scaled back to 0..255
    (77 * (pixel shr 16 and 255) + 150 * (pixel shr 8 and 255) + 29 * (pixel and 255)) shr 8
}

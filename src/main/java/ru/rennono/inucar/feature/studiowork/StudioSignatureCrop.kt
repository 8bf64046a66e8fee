/*
 * Maps fractional signature pad points into a cropped, scaled coordinate space.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class StudioSignatureCrop(
    val width: Int,
    val height: Int,
    val scale: Float,
    private val padSize: Size,
    private val origin: Offset
) {
    // Converts a pad-relative point into scaled crop coordinates.
    fun position(point: Offset): Offset =
        Offset(point.x * padSize.width - origin.x, point.y * padSize.height - origin.y) * scale
}

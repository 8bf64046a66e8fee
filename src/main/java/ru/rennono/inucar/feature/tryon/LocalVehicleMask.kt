/*
 * Stores a per-pixel opacity mask for one selected region and resamples it to other sizes by
 * nearest neighbour.
 */
package ru.rennono.inucar.feature.tryon

class LocalVehicleMask(
    val opacity: ByteArray, val width: Int, val height: Int,
    val seedColor: Int, val confidence: Double, val coverage: Double,
) {
    fun scaledOpacity(targetWidth: Int, targetHeight: Int): ByteArray {
        // When the size already matches, the stored array itself is returned.
        if (width == targetWidth && height == targetHeight) return opacity
        val scaled = ByteArray(targetWidth * targetHeight)
        for (index in scaled.indices) {
            // E.g. width 4 to target 8: x 5 maps to 5*4/8 = 2; the clamp keeps indices inside the
            // source.
            val x = (index % targetWidth * width / targetWidth).coerceAtMost(width - 1)
            val y = (index / targetWidth * height / targetHeight).coerceAtMost(height - 1)
            scaled[index] = opacity[y * width + x]
        }
        return scaled
    }
}

/*
 * Finds the chosen vehicle mask again in later frames of its stream, searching from the stored
 * point with the anchor's seed color and keeping only results that match the anchor.
 */
package ru.rennono.inucar.feature.tryon

class LiveLocalTarget(
    val point: LocalMaskPoint,
    private val anchor: LocalVehicleMask,
    val stream: Long,
) {
    fun maskFor(
        pixels: IntArray,
        width: Int,
        height: Int,
        currentStream: Long,
    ): LocalVehicleMask? {
        if (stream != currentStream) return null
        return selectLocalVehicleMask(
            pixels = pixels,
            width = width,
            height = height,
            point = point,
            referenceColor = anchor.seedColor,
        ).takeIf { it?.let { mask -> matchesLocalVehicleMask(anchor, mask) } == true }
    }
}

/*
 * Holds a raw camera frame together with an optional overlay and the target and film id the
 * overlay was built for, and picks which bitmap to display.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

data class LabLiveFrame(
    val raw: LabCameraFrame,
    val overlay: Bitmap?,
    val off: LiveMaskOff?,
    val target: LiveLocalTarget?,
    val filmId: String?,
    val confidence: Double,
    val targetChoices: List<LocalMaskPoint> = emptyList(),
) {
    fun image(
        stream: Long,
        now: Long,
        currentTarget: LiveLocalTarget?,
        currentFilmId: String?,
        forExport: Boolean = false,
    ): Bitmap? {
        // The overlay counts as current only if no mask-off value is set, an overlay exists, the
        // target is the same instance as currentTarget and the film id matches; the timing then
        // picks Raw or Overlay, and a null pick returns null.
        val isCurrent = off == null && overlay != null && target === currentTarget && filmId == currentFilmId
        return when (raw.timing.output(stream, now, isCurrent, forExport) ?: return null) {
            LiveFrameOutput.Raw -> raw.bitmap
            LiveFrameOutput.Overlay -> overlay
        }
    }
}

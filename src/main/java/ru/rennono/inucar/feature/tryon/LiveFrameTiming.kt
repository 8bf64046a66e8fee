/*
 * Decides how a captured frame is shown: frames from another stream are dropped, export adds an
 * age check, and the overlay needs a match plus no off reason.
 */
package ru.rennono.inucar.feature.tryon

data class LiveFrameTiming(
    val capturedAt: Long,
    val receivedAt: Long,
    val stream: Long,
) {
    fun offReason(
        currentStream: Long,
        now: Long,
    ): LiveMaskOff? = liveFrameOffReason(
        capturedAt = capturedAt,
        frameStream = stream,
        currentStream = currentStream,
        now = now,
    )

    fun output(
        currentStream: Long,
        now: Long,
        overlayMatches: Boolean,
        forExport: Boolean = false,
    ): LiveFrameOutput? = when {
        stream != currentStream -> null
        // Exported frames must have been received within the last 350 ms.
        forExport && (now - receivedAt).let { it < 0 || it >= 351 } -> null
        overlayMatches && offReason(currentStream, now) == null -> LiveFrameOutput.Overlay
        else -> LiveFrameOutput.Raw
    }
}

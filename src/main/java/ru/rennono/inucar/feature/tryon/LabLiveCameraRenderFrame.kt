/*
 * Renders one live frame for the target and film on the caller's thread, using elapsedRealtime as
 * its clock.
 */
package ru.rennono.inucar.feature.tryon

import android.os.SystemClock

internal class LabLiveCameraRenderFrame(
    private val frame: LabCameraFrame,
    private val target: LiveLocalTarget,
    private val film: Film
) : suspend () -> LabLiveFrame {
    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not disturb frame timing.
     */
    override suspend operator fun invoke(): LabLiveFrame = renderLabLiveFrame(
        frame = frame,
        target = target,
        film = film,
        now = SystemClock::elapsedRealtime
    )
}

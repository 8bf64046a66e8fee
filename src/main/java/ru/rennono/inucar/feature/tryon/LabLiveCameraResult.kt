/*
 * Runs LabLiveCameraRenderFrame on the Default dispatcher so rendering stays off the calling
 * thread; it adds no logic of its own.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LabLiveCameraResult(
    private val frame: LabCameraFrame,
    private val target: LiveLocalTarget,
    private val film: Film
) : suspend () -> LabLiveFrame {
    /**
     * The caller suspends until the frame is rendered and gets that frame back.
     */
    override suspend operator fun invoke(): LabLiveFrame = withContext(Dispatchers.Default) {
        LabLiveCameraRenderFrame(
            frame = frame,
            target = target,
            film = film
        ).invoke()
    }
}

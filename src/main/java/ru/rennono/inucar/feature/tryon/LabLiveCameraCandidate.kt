/*
 * Runs the single-point mask estimate on the Default dispatcher, so the caller's thread stays free
 * while the frame is analysed.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LabLiveCameraCandidate(
    private val frame: LabCameraFrame,
    private val point: LocalMaskPoint
) : suspend () -> LocalVehicleMask? {
    /**
     * withContext suspends until the estimate finishes and returns its result, including null,
     * unchanged.
     */
    override suspend operator fun invoke(): LocalVehicleMask? = withContext(Dispatchers.Default) {
        LabLiveCameraCandidateMask(
            frame = frame,
            point = point
        ).invoke()
    }
}

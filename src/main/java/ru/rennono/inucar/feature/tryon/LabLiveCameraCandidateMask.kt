/*
 * Estimates a vehicle mask from the frame's bitmap at one point, on the caller's thread; the
 * result may be null.
 */
package ru.rennono.inucar.feature.tryon

internal class LabLiveCameraCandidateMask(
    private val frame: LabCameraFrame,
    private val point: LocalMaskPoint
) : suspend () -> LocalVehicleMask? {
    override suspend operator fun invoke(): LocalVehicleMask? =
        estimateLabMask(frame.bitmap, point)
}

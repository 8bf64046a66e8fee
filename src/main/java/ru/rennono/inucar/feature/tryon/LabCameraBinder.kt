/*
 * Wraps bindLabCamera as a function value, so the camera binding can be passed around; each call
 * forwards all six arguments unchanged and returns the function that bindLabCamera gives back.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

internal object LabCameraBinder :
    (Context, LifecycleOwner, Int, AtomicReference<LabCameraStream>, (LabCameraFrame) -> Unit, (LiveCameraPhase) -> Unit) -> () -> Unit {
    override fun invoke(
        context: Context,
        owner: LifecycleOwner,
        rotation: Int,
        streamRef: AtomicReference<LabCameraStream>,
        onFrame: (LabCameraFrame) -> Unit,
        onPhase: (LiveCameraPhase) -> Unit,
    ): () -> Unit = bindLabCamera(context, owner, rotation, streamRef, onFrame, onPhase)
}

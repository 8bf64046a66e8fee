/*
 * Wraps closeInterior as a no-argument callback that passes on the studio entry, the exit callback
 * and the state holder for the exterior flag.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState

private class TryOnCloseInteriorAction(
    private val studioEntry: TryOnStudioEntry,
    private val onExit: () -> Unit,
    private val exteriorDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = closeInterior(
        studioEntry = studioEntry,
        onExit = onExit,
        exteriorDelegate = exteriorDelegate
    )
}

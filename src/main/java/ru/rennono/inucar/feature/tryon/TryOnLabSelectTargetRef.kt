/*
 * Callback that takes a chosen LocalMaskPoint and passes it, together with the point coordinates
 * and the comparison flag, to selectTarget.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private class TryOnLabSelectTargetRef(
    private val pointX: MutableFloatState,
    private val pointY: MutableFloatState,
    private val showComparison: MutableState<Boolean>,
) : (LocalMaskPoint) -> Unit {
    override fun invoke(point: LocalMaskPoint) {
        selectTarget(pointX, pointY, showComparison, point)
    }
}

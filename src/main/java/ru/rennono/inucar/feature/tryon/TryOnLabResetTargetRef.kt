/*
 * Wraps haptics, the point coordinates and the comparison flag as a no-argument callback that
 * passes them all to resetTarget.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

private class TryOnLabResetTargetRef(
    private val haptics: HapticFeedback,
    private val pointX: MutableFloatState,
    private val pointY: MutableFloatState,
    private val showComparison: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resetTarget(haptics, pointX, pointY, showComparison)
    }
}

/*
 * Handles a tap on a result reference: plays a segment-tick haptic first, then hands the stored
 * reference to the onOpen callback.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class OpenReference(
    private val haptics: HapticFeedback,
    private val onOpen: (ResultReference) -> Unit,
    private val reference: ResultReference,
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        onOpen(reference)
    }
}

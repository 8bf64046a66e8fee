/*
 * Click action bound to one order. It plays a virtual-key haptic and then passes that order to
 * onAdvance. The haptic runs first, so feedback is given before the callback does its work.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import ru.rennono.inucar.data.StudioMemberOrder

internal class StudioMemberOrderAdvanceAction(
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val onAdvance: (StudioMemberOrder) -> Unit,
    private val order: StudioMemberOrder
) : () -> Unit {

    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)

        onAdvance(order)
    }
}

/*
 * Click handler bound to one studio: it clears focus, plays a context-click haptic, then asks the
 * view model to open that studio by its publicId, in that order.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class StudioCardClickAction(
    private val focusManager: FocusManager,
    private val haptics: HapticFeedback,
    private val model: StudiosViewModel,
    private val studio: PublicStudio,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        model.openStudio(studio.publicId)
    }
}

/*
 * Shows the reset and done buttons for a wheel part, sharing one enabled flag, each playing a
 * haptic effect before calling its callback. Both buttons are built once as a composable lambda
 * that takes a modifier. They are placed either stacked in a Column at full width or side by side
 * in a Row with equal weights, depending on the available width and the font scale.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
private fun WheelPartActions(enabled: Boolean, onReset: () -> Unit, onDone: () -> Unit) {
    val feedback = LocalHapticFeedback.current
    // The caller's modifier decides sizing, so the same pair works in either container; only the
    // done button adds a test tag.
    val buttons: @Composable (Modifier) -> Unit = { modifier ->
        InUCarButton(
            text = stringResource(R.string.volna3_interior_reset),
            onClick = {
                feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onReset()
            },
            modifier = modifier,
            style = InUCarButtonStyle.Text,
            enabled = enabled,
        )
        InUCarButton(
            text = stringResource(R.string.volna3_interior_done),
            onClick = {
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                onDone()
            },
            modifier = modifier.testTag("wheel-part-done"),
            style = InUCarButtonStyle.Secondary,
            enabled = enabled,
        )
    }
    // BoxWithConstraints exposes the incoming maxWidth, which the layout choice below compares
    // against the minimum entry width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Stack the buttons vertically on narrow screens or with large font scaling
        val accessibility = maxWidth < InUCarLayout.entryMinimumWidth ||
            density.fontScale >= InUCarLayout.verticalFontScale
        if (accessibility) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Each stacked button spans the full column width.
                buttons(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
                // Equal weights split the row width evenly between both buttons after the spacing.
                buttons(Modifier.weight(1f))
            }
        }
    }
}

/*
 * Draws two pieces of the interior try-on controls: a round colour swatch with its label, and a
 * labelled on/off row. Neither function keeps state. The swatch reads selection, enabled state and
 * colour from its caller, and the toggle reports each flip through onChange, relying on the caller
 * to pass the new value back in.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Emits the swatch Box and the label Text as siblings with no wrapping layout, so the calling
 * Column or Row decides how they stack; enabled only changes the label colour and adds no click
 * handling here.
 */
@Composable
private fun interiorSwatchContent(
    selected: Boolean,
    title: String,
    currentTitle: String,
    alignStart: Boolean,
    enabled: Boolean,
    color: Color,
) {
    // A selected swatch gets a gold circular outline.
    Box(
        Modifier
            .then(
                if (selected) Modifier.border(1.dp, InUCarPalette.gold, CircleShape) else Modifier,
            )
            .padding(InUCarSpacing.xs),
    ) {
        // The xs padding on the outer box keeps the gold selection ring clear of this circle's own
        // high-contrast border.
        Box(
            Modifier
                .size(InUCarSpacing.xxl)
                .clip(CircleShape)
                .background(color)
                .border(1.dp, InUCarPalette.highContrastBorder, CircleShape),
        )
    }
    Text(
        inUCarBrandText(title),
        // The label is hidden from accessibility unless it matches the current title.
        if (currentTitle == title) {
            Modifier
        } else {
            // clearAndSetSemantics replaces the label's semantics entirely; since the match is
            // plain string equality, two swatches with the same title would both stay announced.
            Modifier.clearAndSetSemantics { hideFromAccessibility() }
        },
        color = when {
            // Disabled is checked before selected, so a swatch that is selected but disabled shows
            // disabledText rather than gold.
            !enabled -> InUCarPalette.disabledText
            selected -> InUCarPalette.gold
            else -> InUCarPalette.primaryText
        },
        style = InUCarType.label,
        textAlign = if (alignStart) TextAlign.Start else TextAlign.Center,
    )
}

// A labelled switch row. The `Role.Switch` semantics live on the row,
// which owns the `toggleable`; the Material `Switch` itself is passed
// `onCheckedChange = null` so it is visual-only.
@Composable
fun InteriorToggle(
    title: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val haptic = LocalHapticFeedback.current
    // Putting toggleable on the whole row at minimumTarget height makes a tap on the title flip
    // the value too. onValueChange receives the opposite of value, so value=false gives
    // toggled=true and ToggleOn feedback. The row never changes value itself; it redraws only when
    // the caller recomposes with the new value.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget)
            .toggleable(
                value = value,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = { toggled ->
                    haptic.performHapticFeedback(
                        if (toggled) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff,
                    )
                    onChange(toggled)
                },
            )
            .padding(vertical = InUCarSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        // weight(1f) lets the title fill the remaining width, pushing the switch to the row's end.
        Text(
            title,
            Modifier.weight(1f),
            color = if (enabled) InUCarPalette.primaryText else InUCarPalette.disabledText,
            style = InUCarType.body,
        )
        // enabled is forwarded so the switch's disabled look matches the row's.
        Switch(checked = value, onCheckedChange = null, enabled = enabled)
    }
}

/*
 * Draws a pill-shaped radio-style option for the interior try-on screen. Its colours come from the
 * caller's `selected` and `enabled` flags, the increased-contrast setting and the chip's own focus
 * state. A tap plays a segment-tick haptic and then calls `onClick`.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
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
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast
import ru.rennono.inucar.ui.design.inUCarBrandText

// A selectable circular chip with a focus-aware border, a title and an optional check mark.
@Composable
fun InteriorChip(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showCheck: Boolean = false,
) {
    val feedback = LocalHapticFeedback.current
    // Set only by `onFocusChanged`; a focused chip gets a 2 dp gold border, otherwise 1 dp.
    var focused by remember { mutableStateOf(false) }
    val highContrast = LocalInUCarIncreasedContrast.current
    // Used only when the chip is neither selected nor focused; the increased-contrast flag picks
    // its colour.
    val idleBorder = InUCarPalette.controlBorder(highContrast)
    // `clip` comes before `background` so the fill is circular. `onFocusChanged` sits before
    // `selectable` so it sees the focus of the focusable node `selectable` adds. `padding` comes
    // last, so the touch target includes it.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (selected) InUCarPalette.pressed else InUCarPalette.elevated)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (selected || focused) InUCarPalette.gold else idleBorder,
                shape = CircleShape,
            )
            .onFocusChanged { focused = it.isFocused }
            .selectable(
                selected = selected, enabled = enabled, role = Role.RadioButton,
                onClick = { feedback.performHapticFeedback(HapticFeedbackType.SegmentTick); onClick() },
            )
            .heightIn(min = InUCarLayout.minimumTarget)
            .padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.s),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark and title sit side by side, spaced by the extra-small gap and centred
        // vertically.
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // Appears only when `showCheck` and `selected` are both true. It is hidden from
            // accessibility because the selected state is already reported through `selectable`.
            if (showCheck && selected) Text("✓", Modifier.clearAndSetSemantics { hideFromAccessibility() }, color = InUCarPalette.gold, style = InUCarType.label)
            Text(
                inUCarBrandText(title), textAlign = TextAlign.Center,
                color = when {
                    // Checked first, so a chip that is disabled but selected shows disabled text
                    // while keeping its pressed background and gold border.
                    !enabled -> InUCarPalette.disabledText
                    selected -> InUCarPalette.gold
                    else -> InUCarPalette.primaryText
                },
                style = InUCarType.label,
            )
        }
    }
}

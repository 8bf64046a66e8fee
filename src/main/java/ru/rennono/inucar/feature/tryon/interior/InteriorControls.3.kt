/*
 * Renders one choice as a radio-style card. A single modifier chain handles clipping, a
 * state-driven border, focus tracking, selection with a haptic tick and a minimum height, and
 * either design-system surface receives it unchanged.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSidebarPanel
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

// Selectable card with a focus-aware border; compact cards use the sidebar panel surface.
@Composable
internal fun InteriorSelectionCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Read during composition because the click lambda below cannot read composition locals
    // itself.
    val haptic = LocalHapticFeedback.current
    // Set only by onFocusChanged, so each focus change recomposes the card with a new border.
    var focused by remember { mutableStateOf(false) }
    // Clip and border share this shape so the outline follows the clipped corners.
    val shape = RoundedCornerShape(if (compact) InUCarRadius.large else InUCarRadius.card)
    // onFocusChanged sits before selectable so it observes the focus target that selectable adds.
    val cardModifier = modifier
        .clip(shape)
        .border(
            width = if (selected || focused) 2.dp else 1.dp,
            color = when {
                // Focus outranks selection: a selected, focused card gets goldLight at 2dp. With
                // neither state it gets a 1dp control border whose colour follows the
                // increased-contrast setting.
                focused -> InUCarPalette.goldLight
                selected -> InUCarPalette.gold
                else -> InUCarPalette.controlBorder(LocalInUCarIncreasedContrast.current)
            },
            shape = shape,
        )
        .onFocusChanged { focus -> focused = focus.isFocused }
        .selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onClick()
            },
        )
        .heightIn(min = InUCarLayout.minimumTarget)
    // Both branches get the same cardModifier, so behaviour matches and only the surface differs.
    if (compact) {
        InUCarSidebarPanel(cardModifier) {
            content()
        }
    } else {
        InUCarCard(cardModifier) {
            content()
        }
    }
}

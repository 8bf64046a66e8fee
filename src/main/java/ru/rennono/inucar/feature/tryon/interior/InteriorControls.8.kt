/*
 * Draws one radio-style colour swatch for an interior ribbon choice. The caller owns selection:
 * the composable only reports taps through onSelect and mirrors the selected flag it is given. Its
 * only local state is keyboard focus, which shares the gold ring with selection. showTitle
 * switches between a full-width labelled row and a compact centred swatch.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

// Ribbon colour selector: a colour swatch with an optional selection mark and title.
// Without a visible title, the title is exposed as the content description instead.
@Composable
internal fun InteriorRibbonColor(
    title: String,
    fill: Brush,
    selected: Boolean,
    enabled: Boolean,
    showTitle: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // Remembered so the focus flag survives recomposition; onFocusChanged writes it and the outer
    // ring reads it.
    val focused = remember { mutableStateOf(false) }
    val highContrast = LocalInUCarIncreasedContrast.current
    // The outline colour follows the increased-contrast setting and is applied to the inner swatch
    // only.
    val controlBorder = InUCarPalette.controlBorder(highContrast)
    // Modifier order matters here. Clipping comes before selectable, so the press indication stays
    // inside the rounded corners. sizeIn is innermost, so the clickable area is never smaller than
    // minimumTarget in either direction.
    Row(
        modifier = modifier
            .then(
                if (showTitle) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier
                },
            )
            .clip(RoundedCornerShape(InUCarRadius.small))
            .then(
                if (showTitle) {
                    Modifier
                } else {
                    // The description is set only when the title is hidden. When the title is
                    // shown, the Text child supplies the label to the selectable's merged
                    // semantics instead.
                    Modifier.semantics {
                        contentDescription = title
                    }
                },
            )
            .onFocusChanged { focused.value = it.isFocused }
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onSelect()
                },
            )
            .sizeIn(
                minWidth = InUCarLayout.minimumTarget,
                minHeight = InUCarLayout.minimumTarget,
            ),
        horizontalArrangement = if (showTitle) {
            Arrangement.spacedBy(InUCarSpacing.s)
        } else {
            // Centering keeps a lone swatch in the middle of the minimum-size target.
            Arrangement.Center
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer box is larger than the swatch by InUCarSpacing.s. The 2dp ring is drawn on the
        // outer bounds, and the xs padding then insets the swatch from it.
        Box(
            modifier = Modifier
                .size(InUCarSpacing.xxxl + InUCarSpacing.s)
                .then(
                    if (selected || focused.value) {
                        // The ring appears for selection or focus, so a focused but unselected
                        // swatch is still visibly marked.
                        Modifier.border(2.dp, InUCarPalette.gold, CircleShape)
                    } else {
                        Modifier
                    },
                )
                .padding(InUCarSpacing.xs),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(InUCarSpacing.xxxl)
                    .clip(CircleShape)
                    .background(fill)
                    .border(1.dp, controlBorder, CircleShape),
            )
            // The selection mark is stacked over the fill and centred by contentAlignment.
            if (selected) {
                InteriorSelectedMark()
            }
        }
        if (showTitle) {
            Text(
                text = title,
                color = if (enabled) {
                    InUCarPalette.primaryText
                } else {
                    InUCarPalette.disabledText
                },
                style = InUCarType.label,
            )
        }
    }
}

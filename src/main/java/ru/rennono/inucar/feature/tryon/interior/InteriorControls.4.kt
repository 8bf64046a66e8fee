/*
 * Draws one selectable color swatch: a filled disc and a title, acting as a radio button.
 * InteriorSwatch builds a single modifier chain for clipping, the optional spoken label, selection
 * with a haptic tick, minimum height and padding. It applies that chain to a Row or a Column
 * depending on font scale. Both branches pass the same arguments to InteriorSwatchContent, which
 * draws the disc and title.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing

/**
 * One swatch option; selection state is owned by the caller, which must flip selected from
 * onClick.
 */
@Composable
fun InteriorSwatch(
    title: String,
    fill: Color,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    spokenLabel: String = title,
    enabled: Boolean = true,
) {
    val haptic = LocalHapticFeedback.current
    // Large font scales lay the swatch out as a row instead of a column.
    val largeText = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // Clip comes before selectable so the press ripple stays inside the rounded shape; heightIn
    // and padding come after it, so the whole padded minimum-height area stays touchable.
    val rowModifier = modifier
        .clip(RoundedCornerShape(InUCarRadius.small))
        .then(
            if (spokenLabel != title) Modifier.semantics { contentDescription = spokenLabel } else Modifier
        )
        .selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = remember(haptic, onClick) {
                {
                    // The tick fires before the caller's callback, so feedback happens even if
                    // onClick is slow.
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onClick()
                }
            },
        )
        .heightIn(min = InUCarLayout.minimumTarget)
        .padding(InUCarSpacing.xs)
    // With a large font scale, disc and text sit side by side with wider spacing, keeping the
    // swatch short.
    if (largeText) {
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) { InteriorSwatchContent(selected, title, spokenLabel, largeText, enabled, fill) }
    } else {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { InteriorSwatchContent(selected, title, spokenLabel, largeText, enabled, fill) }
    }
}

/** The swatch disc and its title; the disc carries the selection ring. */
@Composable
private fun InteriorSwatchContent(
    selected: Boolean,
    title: String,
    spokenLabel: String,
    largeText: Boolean,
    enabled: Boolean,
    fill: Color,
) {
    // The disc is xxxl in the row layout and xxl plus s otherwise; selection shows as a 2 dp gold
    // ring instead of a 1 dp border-colored one.
    Box(
        Modifier
            .size(if (largeText) InUCarSpacing.xxxl else InUCarSpacing.xxl + InUCarSpacing.s)
            .clip(CircleShape)
            .background(fill)
            .border(if (selected) 2.dp else 1.dp, if (selected) InUCarPalette.gold else InUCarPalette.border, CircleShape),
    )
    // The title is capped at two lines and turns to the disabled color when the swatch cannot be
    // selected.
    Text(
        title,
        style = InUCarType.label,
        color = if (enabled) InUCarPalette.primaryText else InUCarPalette.disabledText,
        maxLines = 2,
    )
}

/*
 * Draws the interior finish swatch tile: a rounded, clipped box with a border that reflects
 * selection, whose caller-supplied content fills the tile. When selected, a gold circular check
 * badge is drawn in the top-end corner; the badge is removed from the accessibility tree.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

@Composable
fun InteriorSelectedMark(modifier: Modifier = Modifier) {
    // clearAndSetSemantics drops the check glyph's text from semantics, so screen readers do not
    // read the symbol.
    Box(
        modifier = modifier
            .size(InUCarSpacing.xl)
            .background(InUCarPalette.gold, CircleShape)
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) { Text("\u2713", color = InUCarPalette.onAccent, style = InUCarType.label) }
}

@Composable
fun InteriorFinishSwatch(
    modifier: Modifier,
    selected: Boolean = false,
    content: @Composable (Modifier) -> Unit,
) {
    // Clip comes before border, so the 2dp or 1dp stroke is drawn inside the rounded outline; the
    // border colour follows the increased-contrast setting only when unselected.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(InUCarRadius.small))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) InUCarPalette.gold else InUCarPalette.controlBorder(LocalInUCarIncreasedContrast.current),
                RoundedCornerShape(InUCarRadius.small),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize does not add to the Box's measured size, so the caller's modifier must
        // give the tile its size.
        content(Modifier.matchParentSize())
        // Composed after the content, so the badge draws on top of it, inset by xs from the
        // corner.
        if (selected) InteriorSelectedMark(Modifier.align(Alignment.TopEnd).padding(InUCarSpacing.xs))
    }
}

/*
 * A full-width rounded card that is one click target, with a minimum height of the touch target
 * size. Its content is laid out in a padded column.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

// A card that is one click target: rows of the registries, orders and certificates.
@Composable
fun StudioOrderTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Surface with onClick makes the whole card clickable. The border colour follows the
    // increased-contrast setting read from LocalInUCarIncreasedContrast.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget),
        shape = RoundedCornerShape(InUCarRadius.card),
        color = InUCarPalette.elevated,
        contentColor = InUCarPalette.primaryText,
        border = BorderStroke(1.dp, InUCarPalette.controlBorder(LocalInUCarIncreasedContrast.current)),
    ) {
        // Content children are spaced by InUCarSpacing.s inside an InUCarSpacing.l padding.
        Column(
            Modifier.padding(InUCarSpacing.l),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            content = content,
        )
    }
}

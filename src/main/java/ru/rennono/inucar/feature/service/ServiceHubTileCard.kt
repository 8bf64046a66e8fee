/*
 * Draws one hub tile: an icon, a title, a coloured subtitle and an optional figure placed at the
 * end of the row. The tile only becomes tappable, and is only announced as a button, when a click
 * handler is given.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/** A tile of the Service hub: icon, title, subtitle in [color] and an optional figure. */
@Composable
fun ServiceHubTileCard(
    title: String,
    subtitle: String,
    color: Color,
    modifier: Modifier = Modifier,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    // The minimum height keeps every tile at least the layout's minimum touch target. Without
    // onClick, no clickable modifier or Button role is added.
    InUCarCard(
        modifier
            .heightIn(min = InUCarLayout.minimumTarget)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
            icon()
            // Weight 1f gives the text column all the remaining width, which pushes the optional
            // value to the trailing edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xxs)) {
                Text(title, style = InUCarType.heading, color = InUCarPalette.primaryText)
                Text(subtitle, style = InUCarType.support, color = color)
            }
            // When the value is null the row holds only the icon and the texts.
            if (value != null) Text(value, style = InUCarType.dataMedium, color = InUCarPalette.primaryText)
        }
    }
}

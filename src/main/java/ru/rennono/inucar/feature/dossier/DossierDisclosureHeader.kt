/*
 * Draws a full-width tappable section header: the title takes the free width and a chevron turns
 * while the section is open. Each tap passes the flipped value to onExpandedChange, so the caller
 * owns the expanded state. The same change is offered to accessibility services, which see a
 * heading with an expand or collapse action.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// The fold-out header of dossier and report sections (moved from ClassicDossierScreen.4.kt, whose
// other pieces stay out of the build).

@Composable fun DossierDisclosureHeader(title: String, expanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
    val layoutDirection = LocalLayoutDirection.current
    // While the section is open the chevron turns 90 degrees in left-to-right layouts and -90 in
    // right-to-left ones, mirroring the turn. While it is closed the chevron stays at 0.
    val collapsedRotation = if (layoutDirection == LayoutDirection.Ltr) 90f else -90f
    // Only the action that fits the current state is exposed: collapse when open, expand when
    // closed. Each action returns true to report it was handled. The minimum height keeps the row
    // at the design's touch target.
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = { onExpandedChange(!expanded) }).heightIn(min = InUCarLayout.minimumTarget)
        .semantics { heading(); if (expanded) collapse { onExpandedChange(false); true } else expand { onExpandedChange(true); true } },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), style = InUCarType.heading)
        Icon(painter = painterResource(R.drawable.handbook_chevron), contentDescription = null,
            modifier = Modifier.size(InUCarSpacing.l).rotate(if (expanded) collapsedRotation else 0f), tint = InUCarPalette.secondaryText)
    }
}

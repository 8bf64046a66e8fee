package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
private fun ProfileAvatar(initial: String?) {
    // The avatar is decorative: its semantics are cleared, so neither the icon nor the initial is
    // announced.
    Box(
        modifier = Modifier
            .size(InUCarLayout.primaryTarget)
            .background(InUCarPalette.raised, CircleShape)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        // With no initial, the profile icon stands in.
        if (initial == null) {
            Icon(
                painterResource(R.drawable.ic_tab_profile),
                null,
                tint = InUCarPalette.gold,
            )
        } else {
            Text(initial, color = InUCarPalette.gold, maxLines = 1, style = InUCarType.heading)
        }
    }
}

@Composable
private fun ProfileVehicleNames(
    name: String,
    vehicleLine: String,
    hasVehicle: Boolean,
    stack: Boolean,
    modifier: Modifier = Modifier,
) {
    // Clearing semantics hides both texts from accessibility services, so this column contributes
    // no spoken text of its own.
    Column(modifier = modifier.clearAndSetSemantics {}, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        // When stacked, both lines may wrap without limit. Otherwise each is capped at two lines
        // and ends with an ellipsis.
        val maxLines = if (stack) Int.MAX_VALUE else 2
        Text(
            name,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = InUCarType.title,
        )
        // Gold marks the case with no vehicle.
        Text(
            vehicleLine,
            color = if (hasVehicle) InUCarPalette.secondaryText else InUCarPalette.gold,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = InUCarType.support,
        )
    }
}

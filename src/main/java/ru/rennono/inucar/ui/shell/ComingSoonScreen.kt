/*
 * Shows a padded, centered column with a gold icon above an empty-state card that uses the given
 * title and a shared "coming soon" message.
 */
package ru.rennono.inucar.ui.shell

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout

/**
 * Both title and icon are resource ids that are resolved at composition time, so title must point
 * to a string resource and icon to a drawable.
 */
@Composable
fun ComingSoonScreen(title: Int, @DrawableRes icon: Int, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and the extra-large padding is appended to it, so it sits
    // inside whatever size or background the caller sets.
    Column(
        modifier.padding(InUCarSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description is null, so accessibility services skip the icon and the card's
        // title carries the meaning.
        Icon(
            painterResource(icon),
            null,
            Modifier.size(InUCarLayout.minimumTarget),
            tint = InUCarPalette.gold
        )
        // The Empty kind shown in Card layout presents the placeholder the same way as other empty
        // states.
        InUCarState(InUCarStateKind.Empty, stringResource(title), message = stringResource(R.string.coming_soon), layout = InUCarStateLayout.Card)
    }
}

package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
private fun StudioServicesContent(book: StudioBook, state: StudioWorkspaceState, onEdit: (String) -> Unit) {
    val context = LocalContext.current
    val starters = remember(context) { studioStarterCatalogue(context) }
    // Services that could not be read are handed to the check so they are not counted as missing.
    val unreadableServiceNames = state.current?.unreadableServiceNames.orEmpty()
    // Recounted only when the starters, services or unreadable names change, not on every
    // recomposition.
    val missing = remember(starters, book.services, unreadableServiceNames) {
        studioMissingServices(starters, book.services, unreadableServiceNames).size
    }
    val canFill = state.editable && !state.busy

    // Seeding is only offered for a list that is really empty, not for one whose entries failed to read.
    val couldBeEmpty = book.services.isEmpty() &&
            state.current?.unreadable?.get("services").orEmpty().isEmpty()

    // An empty, editable list without a pending notice is filled with the starter services.
    LaunchedEffect(couldBeEmpty, canFill) {
        // The notice is only checked when the effect starts. The effect restarts only on
        // `couldBeEmpty` or `canFill`, so clearing the notice alone does not fill the list.
        if (couldBeEmpty && canFill && state.notice == null) {
            state.fillStarterServices(starters, true)
        }
    }

    // Number of starter services added by the button.
    val added = rememberSaveable { mutableStateOf<Int?>(null) }

    val priceRange = studioServicePriceRange(book.services)
    // This is the top of the price range across all services, or 0 when the range is null.
    val longest = priceRange?.last ?: 0L

    // The card stays after the gap closes once the button has run, so the result stays visible;
    // `added` survives recreation, so the card does too.
    if (missing > 0 || added.value != null) {
        StudioCard {
            if (missing > 0) {
                StudioHeading(R.string.sw_services_starter_title)
                Text(
                    text = pluralStringResource(R.plurals.sw_services_starter_missing, missing, missing),
                )
                InUCarButton(
                    text = stringResource(R.string.sw_services_starter_add),
                    onClick = remember(state, starters, added) {
                        { addStarterServices(state, starters, added) }
                    },
                    style = InUCarButtonStyle.Secondary,
                    enabled = canFill,
                )
            } else {
                // Here `missing` is zero, so the condition above guarantees `added` is set, and
                // the fallback is never used.
                val count = added.value ?: 0
                Text(
                    text = pluralStringResource(R.plurals.sw_services_starter_added, count, count),
                    style = InUCarType.heading,
                )
                Text(
                    text = stringResource(R.string.sw_services_starter_done),
                )
            }
        }
    }

    for ((group, items) in studioGroupedServices(book.services)) {
        val groupRange = studioServicePriceRange(items)
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(
                text = stringResource(
                    R.string.sw_service_group_count,
                    stringResource(group.label()),
                    items.size,
                ),
                style = InUCarType.stamp,
                color = InUCarPalette.secondaryText,
            )
            // Each group gets its own range but the same overall top value.
            StudioCard { studioGroupCard(groupRange, longest, items, canFill, onEdit, this) }
        }
    }
}

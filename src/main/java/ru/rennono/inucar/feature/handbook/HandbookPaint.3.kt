/*
 * Renders the paint part of the handbook in Compose: a heading or empty state, a manual-entry
 * button, and one clickable card per paint record. PaintCatalogueItem chooses the header from the
 * list and the search query, then shows PaintManualButton. PaintResult lays out a swatch, text
 * column and chevron in one row. State is only read here, and clicks go back through the
 * callbacks.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@Composable
private fun LazyItemScope.PaintCatalogueItem(
    list: List<PaintRecord>,
    state: VehiclePaintState?,
    onManual: () -> Unit,
    query: MutableState<String>,
) {
    // An empty list shows the empty state even when the query is blank. A blank query gives the
    // verified heading. Otherwise the match count goes into the string, so 3 results pass 3.
    if (list.isEmpty()) PaintEmptyResults()
    else if (query.value.isEmpty()) HandbookHeading(stringResource(R.string.handbook_paint_verified))
    else HandbookHeading(stringResource(R.string.handbook_paint_matches, list.size))

    // Comes after whichever of the three headers was chosen.
    PaintManualButton(state, onManual)
}

@Composable
private fun PaintEmptyResults() {
    InUCarState(
        kind = InUCarStateKind.Empty,
        title = stringResource(R.string.handbook_paint_empty),
        message = stringResource(R.string.handbook_paint_empty_detail),
    )
}

@Composable
internal fun PaintManualButton(state: VehiclePaintState?, onManual: () -> Unit) {
    // Enabled only when a state exists and is not loading, so a null state disables the button.
    InUCarButton(
        text = stringResource(R.string.handbook_paint_add),
        onClick = onManual,
        enabled = state != null && !state.loading,
        style = InUCarButtonStyle.Text,
    )
}

@Composable
internal fun PaintResult(
    record: PaintRecord,
    onClick: () -> Unit,
) {
    // The clickable modifier sits on the card itself, so the whole card acts as one button.
    InUCarCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PaintSwatch(hex = record.displayHex, size = 40.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = paintTitle(record.manufacturer, record.code),
                    style = InUCarType.heading,
                )
                Text(text = record.name, style = InUCarType.support)
                // finish.label is a string resource id, resolved here.
                Text(
                    text = stringResource(record.finish.label),
                    color = InUCarPalette.gold,
                    style = InUCarType.label,
                )
                (record.scope ?: record.market)?.let { HandbookSupporting(it) }
            }
            HandbookChevron()
        }
    }
}

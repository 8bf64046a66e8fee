/*
 * Builds the detail page for one paint record as a stack of page items: an identity card with
 * swatch, a note on swatch accuracy, an optional market and scope block, the source with a button
 * that opens its link, and a save block driven by the optional vehicle paint state. With no
 * vehicle state the save block shows only a hint. Saving launches the state's save in a coroutine,
 * passing a catalogue selection built from the vehicle id and the record.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun PaintRecordScreen(
    record: PaintRecord,
    state: VehiclePaintState?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The "== true" folds a null state or null selection into false, so with no vehicle state the
    // record never counts as already saved.
    val selected = state?.selection?.matches(record) == true
    HandbookDesignPage {
        item {
            InUCarCard(Modifier.fillMaxWidth()) {
                // Large font scales put the swatch and the details on separate rows.
                val extraTypography =
                    LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
                // With one item per row the details column drops below the swatch; with two, it
                // shares the row and its weight gives it whatever width the 76 dp swatch leaves.
                androidx.compose.foundation.layout.FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    maxItemsInEachRow = if (extraTypography) 1 else 2
                ) {
                    // displayHex may be null, which the accuracy note below checks, and is passed
                    // through unchanged.
                    PaintSwatch(record.displayHex, 76.dp)
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
                    ) {
                        HandbookSupporting(record.manufacturer)
                        Text(record.code, style = InUCarType.dataLarge)
                        Text(record.name, style = InUCarType.heading)
                        HandbookSupporting(stringResource(record.finish.label))
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Heading and detail text both hinge on displayHex: a null hex picks the no-swatch
                // pair, any value picks the approximate pair.
                HandbookHeading(
                    stringResource(
                        if (record.displayHex == null) R.string.handbook_paint_no_swatch
                        else R.string.handbook_paint_approximate
                    )
                )
                HandbookSupporting(
                    stringResource(
                        if (record.displayHex == null) R.string.handbook_paint_no_swatch_detail
                        else R.string.handbook_paint_approximate_detail
                    )
                )
            }
        }

        // The block is added only when market or scope exists, so its heading never stands alone;
        // inside, each line appears only if its own value is non-null.
        if (record.market != null || record.scope != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    HandbookHeading(stringResource(R.string.handbook_paint_scope))
                    record.market?.let {
                        Text(stringResource(R.string.handbook_paint_market, it))
                    }
                    record.scope?.let { HandbookSupporting(it) }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                HandbookHeading(stringResource(R.string.handbook_paint_source))
                HandbookSupporting(stringResource(R.string.handbook_paint_origin_catalog))
                Text(record.sourceName)
                HandbookSupporting(record.sourceNote)

                InUCarButton(
                    text = stringResource(R.string.handbook_paint_open_source),
                    onClick = remember(context, record) { { openHandbookLink(context, record.sourceURL) } },
                    style = InUCarButtonStyle.Secondary
                )
            }
        }

        item {
            if (state == null)
                HandbookSupporting(stringResource(R.string.handbook_paint_vehicle_needed))
            else {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // The loading and error checks are independent, so both can show above the
                    // button at once.
                    if (state.loading) PaintStorageLoading()
                    if (state.hasError) PaintSaveError()
                    // The label and the enabled flag share the selected check. For example, with
                    // loading and saving both false and selected true, the label reads already
                    // saved and the button is disabled. The launched save runs in the
                    // composition's coroutine scope, which is cancelled when the page leaves
                    // composition.
                    InUCarButton(
                        stringResource(
                            if (selected) R.string.handbook_paint_already_saved
                            else R.string.handbook_paint_save_for_car
                        ),
                        remember(scope, state, record) { { scope.launch { state.save(PaintSelection.catalogue(state.vehicle.id, record)) } } },
                        enabled = !state.loading && !state.saving && !selected
                    )
                }
            }
        }
    }
}

/*
 * Renders a paint catalogue screen as a lazy handbook page. It shows the vehicle's saved paint
 * selection, a search field, progress and error states, and the filtered records. The search query
 * lives in local remembered state and, together with the vehicle id, feeds filterPaintCatalogue
 * only while the catalogue is Ready. Selecting, clearing and opening the vehicle picker are handed
 * back to the caller through callbacks.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

// Builds the paint catalogue list items: the search field, saved selection, loading,
// unavailable and ready states.
@Composable
fun PaintCatalogueScreen(
    state: VehiclePaintState?,
    catalogue: PaintLoad,
    onSelect: (PaintRecord) -> Unit,
    onClearSelection: () -> Unit,
    onOpenVehiclePicker: () -> Unit,
) {
    val vehicle = state?.vehicle
    // The query is held only in remembered composition state, so it starts empty again whenever
    // the screen re-enters composition.
    var query by remember { mutableStateOf("") }
    // The filter reruns only when catalogue, query or vehicle id changes. Typing one character
    // reruns it, but recomposing with the same three keys reuses the previous list.
    val records = remember(catalogue, query, vehicle?.id) {
        if (catalogue is PaintLoad.Ready) {
            filterPaintCatalogue(
                records = catalogue.value,
                vehicleId = vehicle?.id,
                query = query,
            )
        } else {
            // Loading and Unavailable produce no records, so records is empty unless the catalogue
            // is Ready.
            emptyList()
        }
    }
    HandbookDesignPage {
        item { HandbookHeading(stringResource(R.string.handbook_paint_title)) }
        // The saved card and its clear button appear only when both state and its selection are
        // non-null.
        state?.selection?.let { selection ->
            item { SavedPaintCard(selection) }
            item {
                InUCarButton(
                    stringResource(R.string.handbook_paint_clear),
                    onClearSelection,
                    style = InUCarButtonStyle.Text,
                )
            }
        }
        // Comparing with true keeps a null state from showing the selection error, which is
        // independent of the catalogue load.
        if (state?.hasError == true) {
            item { HandbookMessage(stringResource(R.string.handbook_paint_selection_error)) }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                HandbookHeading(stringResource(R.string.handbook_paint_search_title))
                // The keyboard opens in upper-case mode with autocorrect off. onValueChange stores
                // the text unchanged, so the query keeps whatever case was actually typed.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.handbook_paint_search)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                    ),
                    trailingIcon = if (query.isNotEmpty()) {
                        {
                            // Emptying the query here also makes the trailing slot null on the
                            // next composition, so the button hides itself.
                            InUCarButton(
                                stringResource(R.string.handbook_paint_clear),
                                { query = "" },
                                style = InUCarButtonStyle.Text,
                            )
                        }
                    } else {
                        null
                    },
                )
            }
        }
        // This spinner follows the selection state's loading flag, not the catalogue, so it can
        // show alongside the catalogue Loading item.
        if (state?.loading == true) {
            item { CircularProgressIndicator(modifier = Modifier.padding(vertical = InUCarSpacing.m)) }
        }
        when (catalogue) {
            PaintLoad.Loading -> item { InUCarState(InUCarStateKind.Loading, stringResource(R.string.handbook_paint_loading)) }
            // The unavailable message and the manual-entry button share one list item.
            PaintLoad.Unavailable -> item {
                InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.handbook_paint_catalogue_unavailable),
                    message = stringResource(R.string.handbook_paint_empty_detail),
                )
                PaintManualButton(state, onOpenVehiclePicker)
            }
            is PaintLoad.Ready -> {
                item {
                    PaintSelector(
                        state = state,
                        records = records,
                        query = query,
                        onOpenVehiclePicker = onOpenVehiclePicker,
                    )
                }
                // Rows are keyed by record id so they keep their identity as the filter changes.
                // Ids must be unique within records, because lazy lists reject duplicate keys.
                items(records, key = PaintRecord::id) { record ->
                    PaintRow(record, onSelect)
                }
            }
        }
        // Guidance is always the last item and receives a null make when no vehicle is set.
        item { PaintGuidance(vehicle?.make) }
    }
}

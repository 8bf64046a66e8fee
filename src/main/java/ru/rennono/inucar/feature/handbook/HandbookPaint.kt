package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

@Composable
fun PaintCatalogueScreen(
    catalog: PaintLoad,
    vehicle: PaintVehicle?,
    saved: VehiclePaintState?,
    onRecord: (PaintRecord) -> Unit,
    onManual: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Until the catalogue is Ready, the search runs over an empty list.
    val records = (catalog as? PaintLoad.Ready)?.records.orEmpty()
    val labels = PaintFinish.entries.associateWith { stringResource(it.label) }
    val search = remember(records, vehicle?.make, labels) {
        PaintCodeSearch(records = records, brandLabel = vehicle?.make, finishLabels = labels)
    }
    val result = remember(search, query) { search.find(query) }
    // Keyed on every value the lambda reads; leaving one out would keep showing stale items.
    val content: LazyListScope.() -> Unit = remember(saved, query, result, catalog, onManual, onRecord, vehicle) {
        {
            if (saved is VehiclePaintState.Ready) item { PaintPlatesCard(saved.plates) }
            item {
                HandbookSearchField(
                    value = query,
                    onChange = { query = it },
                    placeholder = stringResource(R.string.paint_search_hint),
                    enabled = catalog is PaintLoad.Ready,
                )
            }
            when (result) {
                is PaintLookup.Episode -> item { VaguePaintNote(onWb = onManual) }
                is PaintLookup.Matches -> items(result.matches, key = { "${it.record.system.key}-${it.record.code}" }) { match ->
                    PaintRecordCard(match, vehicle, onClick = { onRecord(match.record) })
                }
                PaintLookup.NoMatch, PaintLookup.MissingCode -> {
                    // With a blank query and a catalogue that is loading or ready, no state card
                    // is shown.
                    if (query.isNotBlank() || catalog is PaintLoad.Unavailable) {
                        item { PaintCatalogueState(load = catalog, query = query, result = result) }
                    }
                }
            }
        }
    }

    HandbookDesignPage(content = content)
}

/*
 * Renders the paint-code handbook page and turns a typed query into one of four outcomes. The
 * query is kept in saveable state and run through a PaintCodeSearch built from the loaded records,
 * the vehicle's make and localized finish labels. PaintLookup.of then classifies the query
 * together with its hits. The list content is rebuilt from that outcome: an optional
 * saved-selection card, the search field, then results, a vague-query note with a manual-entry
 * button, or a loading, error or empty state.
 */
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
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Composable
fun PaintCatalogueScreen(
    catalog: PaintLoad,
    vehicle: PaintVehicle?,
    saved: VehiclePaintState?,
    onRecord: (PaintRecord) -> Unit,
    onManual: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Until the catalogue is Ready, the search runs over an empty list, so no query can find
    // anything.
    val records = (catalog as? PaintLoad.Ready)?.records.orEmpty()
    val labels = PaintFinish.entries.associateWith { stringResource(it.label) }
    // The search is rebuilt only when the records, the vehicle's make or the labels change.
    val search = remember(records, vehicle?.make, labels) {
        PaintCodeSearch(records = records, preferredMake = vehicle?.make, finishLabels = labels)
    }
    // For example, the query "a" trims to length 1 and gives Episode, whatever find returns.
    val result = remember(search, query) { PaintLookup.of(query, search.find(query)) }
    // Every value the lambda reads is a remember key, so the list never keeps a stale query or
    // result.
    val content: LazyListScope.() -> Unit = remember(saved, query, result, catalog, onManual, onRecord, vehicle) {
        {
            saved?.selection?.let { selection -> item { SavedPaintCard(selection) } }
            item {
                // The field is disabled while the catalogue is Loading or Unavailable.
                HandbookSearchField(
                    value = query,
                    onChange = { query = it },
                    placeholder = stringResource(R.string.paint_search_hint),
                    enabled = catalog is PaintLoad.Ready,
                )
            }
            when (result) {
                is PaintLookup.Episode -> item { VaguePaintNote(onWb = onManual) }
                is PaintLookup.Matches -> items(result.matches, key = { it.id }) { record ->
                    PaintResult(record, onClick = { onRecord(record) })
                }
                PaintLookup.NoMatch, PaintLookup.MissingCode -> {
                    // With a blank query, Loading and Ready show nothing below the field, while
                    // Unavailable still shows its error.
                    if (query.isNotBlank() || catalog is PaintLoad.Unavailable) {
                        item { PaintCatalogueState(load = catalog, query = query, result = result) }
                    }
                }
            }
        }
    }

    HandbookDesignPage(content = content)
}

/** What the paint search shows for a query. */
sealed interface PaintLookup {
    /** A query too short to name a code. */
    data object Episode : PaintLookup
    data class Matches(val matches: List<PaintRecord>) : PaintLookup
    data object NoMatch : PaintLookup
    /** An empty catalogue under a blank query: no code to show. */
    data object MissingCode : PaintLookup

    companion object {
        // A blank query lists the whole catalogue; a single character is too vague to search.
        fun of(query: String, found: List<PaintRecord>): PaintLookup = when {
            // The blank check comes first, so a whitespace-only query never reaches the length
            // test.
            query.isBlank() -> if (found.isEmpty()) MissingCode else Matches(found)
            // Trimming makes " a " count as one character, so it gives Episode.
            query.trim().length < 2 -> Episode
            found.isEmpty() -> NoMatch
            else -> Matches(found)
        }
    }
}

@Composable
internal fun VaguePaintNote(onWb: () -> Unit) {
    HandbookSupporting(stringResource(R.string.handbook_paint_vague))
    // The button calls onWb, which the screen wires to its manual-entry callback.
    InUCarButton(stringResource(R.string.handbook_paint_add), onWb, style = InUCarButtonStyle.Text)
}

@Composable
internal fun PaintCatalogueState(load: PaintLoad, query: String, result: PaintLookup) {
    // The state shown depends on load alone; Ready here means the catalogue loaded but nothing
    // matched.
    when (load) {
        PaintLoad.Loading -> InUCarState(InUCarStateKind.Loading, message = stringResource(R.string.handbook_paint_storage_loading))
        PaintLoad.Unavailable -> InUCarState(InUCarStateKind.Error, message = stringResource(R.string.handbook_unavailable))
        is PaintLoad.Ready -> InUCarState(
            InUCarStateKind.Empty,
            title = stringResource(R.string.handbook_paint_empty),
            message = stringResource(R.string.handbook_paint_empty_detail),
        )
    }
}

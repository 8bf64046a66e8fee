/*
 * Renders one scrolling screen that lists either the clients or the cars of a StudioBook, chosen
 * by isCars and changed only through onModeChange. The search text is local state; together with
 * book, workspace and stamp it feeds remembered filtered lists and client labels, so these are
 * recomputed only when their keys change. The list runs top to bottom: a summary card for the
 * current month, two chips to switch mode, the search field with an add button, an empty-state
 * card when nothing matches, then one row per filtered client or car. Row actions leave through
 * onClientEvent and onCarEvent, and the add buttons are enabled only when studioWriteEnabled
 * allows it for the studioLicensed() result.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

@Composable
fun StudioClientsScreen(
    book: StudioBook,
    workspace: StudioWorkspaceState,
    stamp: Long,
    isCars: Boolean,
    onModeChange: (Boolean) -> Unit,
    onClientEvent: (StudioClientEvent) -> Unit,
    onCarEvent: (StudioCarEvent) -> Unit,
    onImageEvent: (StudioImageEvent) -> Unit,
    carItems: Map<String, String>,
    carLabels: Map<String, String>,
    clientItems: Map<String, String>,
) {
    // Held with remember, not rememberSaveable, so the typed query survives recomposition but not
    // recreation of the composition.
    val searchState = remember { mutableStateOf("") }
    // Set to true by every add button on this screen.
    val addState = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val licensed = studioLicensed()
    val canAdd = studioWriteEnabled(licensed)
    val query = searchState.value
    // Keyed on book and query only, so recompositions caused by other inputs, such as a new stamp,
    // reuse the filtered list.
    val clients = remember(book, query) {
        studioFilterClients(book, query)
    }
    // Both lists are filtered whatever the mode, so switching chips shows results for the current
    // query at once.
    val cars = remember(book, query) {
        studioFilterCars(book, query)
    }
    // Maps each client id to its label for the rows below; stamp is a key because the label takes
    // it as input, and if two clients share an id, associate keeps the later one.
    val labels = remember(book, workspace, context, stamp) {
        book.clients.associate { client -> client.id to studioClientLabel(context, client, workspace, book, stamp) }
    }
    LazyColumn(
        state = rememberLazyListState(),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(InUCarSpacing.m),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
    ) {
        item {
            // Read on each composition of this item and used as a remember key, so the summary is
            // recomputed when the month changes at a recomposition, not on any timer.
            val month = YearMonth.now()
            if (isCars) {
                val overview = remember(book, month) {
                    studioCarsOverview(book, month)
                }
                StudioCard {
                    LabeledText(R.string.sw_cars_total, overview.total.toString())
                    LabeledText(
                        R.string.sw_clients_new_month,
                        overview.newThisMonth.toString()
                    )
                    // The share is of cars with looks among all cars; when studioPercent gives
                    // null, the row shows an em dash instead of a percentage.
                    val integer = studioPercent(overview.withLooks, overview.total)
                    val s: String? = if (integer == null) null else stringResource(
                        R.string.sw_percent,
                        integer
                    )
                    LabeledText(R.string.sw_cars_with_looks, s ?: "\u2014")
                    // With no cars the detail sentence is replaced by the empty text; with, for
                    // example, withLooks 3 and total 12, the detail string is formatted with 3 and
                    // 12.
                    val s1: String = if (overview.total == 0) {
                        stringResource(R.string.sw_cars_overview_empty)
                    } else {
                        stringResource(
                            R.string.sw_cars_with_looks_detail,
                            overview.withLooks,
                            overview.total
                        )
                    }
                    Text(s1)
                }
            } else {
                val overview = remember(book, month) {
                    studioClientsOverview(book, month)
                }
                StudioCard {
                    LabeledText(R.string.sw_clients_total, overview.total.toString())
                    LabeledText(
                        R.string.sw_clients_new_month,
                        overview.newThisMonth.toString()
                    )
                    // The repeat share is measured against buyers rather than all clients, so
                    // clients who never bought do not lower it.
                    val integer = studioPercent(overview.repeat, overview.buyers)
                    val s: String? = if (integer == null) null else stringResource(
                        R.string.sw_percent,
                        integer
                    )
                    LabeledText(R.string.sw_clients_repeat, s ?: "\u2014")
                    // Branches on buyers, not on total, so a book that has clients but no buyers
                    // still shows the empty text.
                    val s1: String = if (overview.buyers == 0) {
                        stringResource(R.string.sw_clients_overview_empty)
                    } else {
                        stringResource(
                            R.string.sw_clients_repeat_detail,
                            overview.repeat,
                            overview.buyers
                        )
                    }
                    Text(s1)
                }
            }
        }
        item {
            val switchClientsModifier = Modifier.heightIn(min = InUCarLayout.minimumTarget)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Remembered on its inputs so the chip receives a stable lambda; tapping the chip
                // that is already selected does nothing, with no haptic tick and no callback.
                val onSelectClients = remember(isCars, feedback, onModeChange) {
                    {
                        if (isCars) {
                            feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                            onModeChange(false)
                        }
                    }
                }
                FilterChip(
                    selected = !isCars,
                    onClick = onSelectClients,
                    label = { Text(stringResource(R.string.sw_clients_switch, book.clients.size)) },
                    modifier = switchClientsModifier
                )
                val switchCarsModifier = Modifier.heightIn(min = InUCarLayout.minimumTarget)
                // Mirror of the clients chip: acts only when leaving client mode.
                val onSelectCars = remember(isCars, feedback, onModeChange) {
                    {
                        if (!isCars) {
                            feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                            onModeChange(true)
                        }
                    }
                }
                FilterChip(
                    selected = isCars,
                    onClick = onSelectCars,
                    label = { Text(stringResource(R.string.sw_cars_switch, book.cars.size)) },
                    modifier = switchCarsModifier
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                val s = searchState.value
                // Keyed on the state holder, not its value, so one lambda serves every keystroke.
                val onSearch = remember(searchState) {
                    { s: String -> searchState.value = s }
                }
                StudioSearchField(
                    s,
                    onSearch,
                    if (isCars) R.string.sw_search_cars else R.string.sw_search_clients
                )
                // In client mode this button is hidden while the book has no clients, because the
                // empty-state card below carries its own add button; in car mode it always shows.
                if (isCars || book.clients.isNotEmpty()) {
                    val s1 = stringResource(if (isCars) R.string.sw_new_car else R.string.sw_new_client)
                    val onAdd = remember(addState) {
                        { addState.value = true }
                    }
                    InUCarButton(s1, onAdd, enabled = canAdd)
                }
            }
        }
        if (isCars) {
            // The empty card is emitted as its own item, and items with a count of zero then adds
            // no rows.
            if (cars.isEmpty()) {
                item {
                    StudioCard {
                        // An empty book means there is nothing to filter, so the message differs
                        // from the case where the query removed every car.
                        InUCarState(
                            InUCarStateKind.Empty,
                            stringResource(
                                if (book.cars.isEmpty()) R.string.sw_cars_empty else R.string.sw_cars_no_matches
                            )
                        )
                    }
                }
            }
            // The adapters turn a row index into a key and content type from the filtered list;
            // stable keys let the LazyColumn keep each row's state when filtering removes or
            // shifts rows.
            val carKeyFunction = StudioClientsScreenCarKeyFunction()
            val carContentTypeFunction = StudioClientsScreenCarContentTypeFunction()
            items(
                count = cars.size,
                key = if (carKeyFunction != null) StudioClientsScreenCarKeyAdapter(
                    carKeyFunction,
                    cars
                ) else null,
                contentType = StudioClientsScreenCarContentTypeAdapter(carContentTypeFunction, cars),
                itemContent = StudioClientsScreenCarItemContent(
                    cars,
                    onCarEvent,
                    book,
                    workspace,
                    carItems,
                    carLabels
                )
            )
        } else {
            // Same split as for cars: an empty book and a query without matches get different
            // messages.
            if (clients.isEmpty()) {
                item {
                    StudioCard {
                        InUCarState(
                            InUCarStateKind.Empty,
                            stringResource(
                                if (book.clients.isEmpty()) R.string.sw_empty_clients else R.string.sw_no_clients_found
                            )
                        )
                        // Shown only for an empty book, where the button above is hidden; it sets
                        // the same flag.
                        if (book.clients.isEmpty()) {
                            val s = stringResource(R.string.sw_add_client)
                            val onAdd = remember(addState) {
                                { addState.value = true }
                            }
                            InUCarButton(s, onAdd, enabled = canAdd)
                        }
                    }
                }
            }
            // Client rows also receive the label map and stamp computed above, so labels are not
            // rebuilt per row.
            val clientKeyFunction = StudioClientsScreenClientKeyFunction()
            val clientContentTypeFunction = StudioClientsScreenClientContentTypeFunction()
            items(
                count = clients.size,
                key = if (clientKeyFunction != null) StudioClientsScreenClientKeyAdapter(
                    clientKeyFunction,
                    clients
                ) else null,
                contentType = StudioClientsScreenClientContentTypeAdapter(clientContentTypeFunction, clients),
                itemContent = StudioClientsScreenClientItemContent(
                    clients,
                    clientItems,
                    onClientEvent,
                    labels,
                    stamp
                )
            )
        }
    }
}

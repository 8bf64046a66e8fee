/*
 * Shows all orders in an adaptive grid. The search text, stage filter and share target are kept in
 * saveable state. The visible list is recomputed from the book whenever the book, the search or
 * the stage changes. Cells come from StudioOrderGridItem, which is called with the item scope and
 * index for each grid item. Stage changes and client links go to the workspace state. The share
 * sheet appears while a shared order id is held and resolves to an order.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.clientorder.StudioOrderShareScreen
import ru.rennono.inucar.feature.studiowork.team.memberStatusTitle
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

// The order grid: search by client, car or plate, a stage filter, and one card per order, newest
// first. A card moves its order to the next stage and shares the client's order link.
@Composable
fun StudioOrdersScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    onOrder: (String) -> Unit,
    onNew: () -> Unit,
    onClient: (String) -> Unit,
) {
    var search by rememberSaveable { mutableStateOf("") }
    // The stage filter is kept by its enum name; null shows every stage.
    var stage by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the id of the order whose share sheet is open, or null when no sheet is open.
    var sharing by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as a state object rather than a delegate, so the grid items can read and set the client
    // id themselves.
    val sheetClientId = rememberSaveable { mutableStateOf<String?>(null) }
    // New orders and stage advances are blocked when the workspace is not editable or is busy.
    val editable = state.editable && !state.busy
    // The stage filter is applied first and the search second, with the client and the order's car
    // matched against the text. The result is sorted by number descending, so numbers 3, 12 and 11
    // show as 12, 11, 3.
    val orders = remember(book, search, stage) {
        book.orders
            .filter { order -> stage == null || order.status.name == stage }
            .filter { order ->
                val client = book.client(order.clientID)
                matchesContact(client, listOfNotNull(book.car(order.carID)), search)
            }
            .sortedByDescending { it.number }
    }
    // The workspace state and the new-order-for-client action are passed as null here.
    val cell = StudioOrderGridItem(
        items = orders,
        book = book,
        keyboard = LocalSoftwareKeyboardController.current,
        focus = LocalFocusManager.current,
        onShare = { sharing = it },
        workspaceState = null,
        onNewForClient = null,
        sheetClientId = sheetClientId,
        onClient = onClient,
        onOrder = onOrder,
        onAdvance = { id, from, to -> state.changeOrderStage(id, from, to) },
        editable = editable,
        failedStageOrderId = state.failedStageOrderId,
    )
    StudioOrderCanvas {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(InUCarLayout.entryMinimumWidth),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(InUCarSpacing.pageInset),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        ) {
            // The header spans every column, so the search, filters and button sit above the whole
            // grid.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    StudioSearchField(search, { search = it }, R.string.w3_orders_client_search)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        // Only one stage can be filtered at a time. Tapping the selected chip
                        // clears the filter, and tapping another chip replaces it.
                        StudioOrderStatus.entries.forEach { status ->
                            val selected = stage == status.name
                            FilterChip(
                                selected = selected,
                                onClick = { stage = if (selected) null else status.name },
                                label = { Text(stringResource(memberStatusTitle(status))) },
                                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
                            )
                        }
                    }
                    InUCarButton(stringResource(R.string.sw_new_order), onNew, enabled = editable)
                    // The empty state also appears when the filters leave no order to show.
                    if (orders.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_orders_empty))
                }
            }
            // Keys are order ids, so item state follows its order when the sort or the filter
            // changes.
            items(orders.size, key = { orders[it].id }) { index -> cell(this, index) }
        }
    }
    // The sheet is drawn only while book.order returns an order for the held id.
    val shared = book.order(sharing)
    if (shared != null) {
        StudioOrderShareScreen(
            orderNumber = LocalContext.current.orderNumber(shared),
            serverStorage = state.storageMode == "server",
            onPublish = { state.publishClientLink(shared.id) },
            onRevoke = { state.revokeClientLink(shared.id) },
            onClose = { sharing = null },
        )
    }
}

package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.YearMonth

@Composable
fun StudioClientScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    id: String,
    onNew: () -> Unit,
    onOrder: (String) -> Unit,
    onCar: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    // With no client for this ID the screen renders nothing, including both dialogs.
    val client = book.client(id) ?: return
    val context = LocalContext.current
    // Every action button and the client dialog lock while the workspace is busy, as well as when
    // it is read-only.
    val editable = state.editable && !state.busy
    // Dialog visibility survives configuration changes and process recreation.
    var showClientEdit by rememberSaveable { mutableStateOf(false) }
    var showCarEdit by rememberSaveable { mutableStateOf(false) }
    val clientOrders = remember(book.orders, id) {
        // Client IDs match case-insensitively, so orders with differently cased IDs still belong
        // to this client. Higher order numbers come first.
        book.orders.filter { it.clientID.equals(id, true) }.sortedByDescending { it.number }
    }
    val clientCars = remember(book.cars, id) { book.carsFor(id) }
    // The month is read on every recomposition. The history is rebuilt only when it or the order
    // list changes.
    val month = YearMonth.now()
    // History is built from an empty book that holds only this client's orders.
    val history = remember(clientOrders, month) {
        studioHomeHistory(StudioBook.empty().copy(orders = clientOrders), month)
    }
    // Only orders in the issued status are counted, not every order of the client.
    val issuedCount = clientOrders.count { it.status == StudioOrderStatus.issued }
    StudioOrderPage {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onNew, enabled = editable) { Text("Новый заказ") }
            TextButton(onClick = { showCarEdit = true }, enabled = editable) { Text("Добавить авто") }
            IconButton(onClick = { showClientEdit = true }, enabled = editable) {
                Icon(Icons.Default.Edit, "Редактировать клиента")
            }
            TextButton(
                onClick = { studioDeleteClient(context, state, book, client, onDeleted) },
                enabled = editable,
            ) { Text("Удалить клиента") }
        }
        StudioMetric("Выдано", "заказов клиента", "$issuedCount")
        StudioMetric("Авто", "профили без дублей", "${clientCars.size}")
        StudioHistoryRows(history)
        Text("Авто")
        if (clientCars.isEmpty()) {
            Text("Автомобили клиента не заведены.")
        } else {
            clientCars.forEach { car -> StudioCarRow(car) { onCar(car.id) } }
        }
        Text("Заказы")
        if (clientOrders.isEmpty()) {
            Text("У клиента ещё нет заказов в расшаренной папке.")
        } else {
            clientOrders.forEach { order ->
                StudioOrderRow(order, onClick = { onOrder(order.id) })
            }
        }
    }
    if (showClientEdit) {
        StudioClientDialog(
            client,
            book.clients,
            editable,
            { showClientEdit = false },
            { showClientEdit = false },
            { changed ->
                state.saveClient(changed)
                showClientEdit = false
            },
            state.notice,
        )
    }
    if (showCarEdit) {
        StudioCarDialog(
            car = null,
            preselectedClientID = id,
            book = book,
            state = state,
            onDismiss = { showCarEdit = false },
            onSaved = { showCarEdit = false },
        )
    }
}

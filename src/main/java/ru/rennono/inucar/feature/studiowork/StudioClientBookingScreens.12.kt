package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType


@Composable
private fun CarPhotoSlot(state: StudioWorkspaceState, look: StudioLook) {
    StudioCarPhoto(
        file = state.studioAttachment(look.imageFileName),
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
    )
}

@Composable
private fun StudioCarFigure(labelRes: Int, value: String, accent: Boolean = false) {
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {}
    ) {
        Text(
            text = value,
            color = if (accent) InUCarPalette.gold else InUCarPalette.primaryText,
            style = InUCarType.dataMedium,
        )
        Text(
            text = stringResource(labelRes),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
    }
}

@Composable
private fun StudioOrderHistory(
    books: StudioBook,
    orders: List<StudioOrder>,
    onOpenOrder: (String) -> Unit,
) {
    StudioCard {
        OrderHistoryContent(orders, books, onOpenOrder)
    }
}

@Composable
private fun ColumnScope.OrderHistoryContent(
    orders: List<StudioOrder>,
    books: StudioBook,
    onOpenOrder: (String) -> Unit,
) {
    // An empty list gets the plain title; otherwise the count is formatted into it, e.g. three
    // orders pass 3.
    val title =
        if (orders.isEmpty()) {
            stringResource(R.string.sw_car_orders_title)
        } else {
            stringResource(R.string.sw_car_orders_title_count, orders.size)
        }
    Text(
        text = title,
        style = InUCarType.heading,
    )
    // Only the empty case shows the placeholder; with no orders the loop below draws nothing.
    if (orders.isEmpty()) {
        InUCarState(
            InUCarStateKind.Empty,
            stringResource(R.string.sw_no_car_orders),
        )
    }
    orders.forEach { order ->
        StudioOrderCard(books, order, onClick = { onOpenOrder(order.id) })
    }
}

// Действия экрана машины: выбор клиента, выбор и удаление машины.

private fun StudioClient.selectClient(
    onClientSelected: (String) -> Unit,
) {
    onClientSelected(id)
}

private fun StudioCar.selectCar(
    client: StudioClient?,
    onCarSelected: (String, String) -> Unit,
) {
    // Selection reports both client id and car id, so with no client the callback is never called.
    client?.let { onCarSelected(it.id, id) }
}

private fun StudioCar.removeCar(
    books: StudioWorkspaceState,
    onCarRemoved: () -> Unit,
) {
    // Removal goes through the workspace state, which is handed the callback.
    books.removeCar(id, onCarRemoved)
}

package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Client detail page: header with stats and monthly chart, car-picker actions, create-order and
 * add-car buttons, car list, order history and delete. Every action control is disabled together
 * through enabled.
 */
@Composable
internal fun StudioClientOrderPage(
    book: StudioBook, workspace: StudioWorkspaceState,
    client: StudioClient, cars: List<StudioCar>,
    orders: List<StudioOrder>, issuedCount: Int,
    monthly: List<StudioOrder>, context: Context,
    enabled: Boolean, addCarDialog: MutableState<Boolean>,
    carPicker: MutableState<Boolean>,
    onCreateOrder: () -> Unit,
    onDeleteClient: () -> Unit, onCarClick: (StudioCar) -> Unit,
    onOrderClick: (String) -> Unit,
) {
    StudioCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StudioClientAvatar(client.name, 64.dp)
            Column(Modifier.weight(1f)) {
                Text(client.name, style = InUCarType.title)
                // A blank organization counts as absent, so the order count is shown instead of an
                // empty line.
                Text(
                    client.organization
                        ?.takeIf { it.isNotBlank() }
                        ?: studioOrdersCount(orders.size),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
        }
        // When studioPercent yields null, a dash is shown instead of a percentage.
        val average = studioPercent(issuedCount, orders.size)?.let {
            stringResource(R.string.sw_percent, it)
        } ?: "—"
        // With no orders the plain label is used, so a "0 of 0" count is never shown.
        val issued = if (orders.isEmpty()) {
            stringResource(R.string.sw_home_issued)
        } else {
            stringResource(R.string.w3_orders_client_issued_count, issuedCount.toString(), orders.size.toString())
        }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                studioClientFlowItems(context, orders, average, issued, issuedCount)
            }
        StudioHeading(R.string.w3_orders_client_by_month)
        StudioHomeHistoryChart(monthly, small = false)
    }

    StudioCard {
        studioClientCardActions(
            client = client,
            picker = carPicker,
            enabled = enabled,
            context = context,
        )
    }

    InUCarButton(
        stringResource(R.string.sw_car_create_order),
        onCreateOrder,
        enabled = enabled,
    )
    // Opens the add-car dialog
    InUCarButton(
        stringResource(R.string.sw_add_car),
        remember(addCarDialog) { { addCarDialog.value = true } },
        style = InUCarButtonStyle.Secondary,
        enabled = enabled,
    )

    StudioCard {
        Text(
            if (cars.isEmpty()) stringResource(R.string.sw_cars)
            else stringResource(R.string.sw_cars_switch, cars.size),
            style = InUCarType.heading,
        )
        // The heading above drops the count when the list is empty, and this empty state stands in
        // for the tiles.
        if (cars.isEmpty()) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.sw_client_no_car),
            )
        }
        // The click lambda is remembered per car, so each tile keeps the same instance until
        // onCarClick or the car changes.
        cars.forEach { car ->
            StudioOrderTile(
                onClick = remember(onCarClick, car) { { carSelected(onCarClick, car) } },
            ) {
                Text(studioCarTitle(car), style = InUCarType.heading)
                StudioPlate(car.plate)
            }
        }
    }

    StudioOrderHistory(book = book, orders = orders, onOrderClick = onOrderClick)

    StudioDeleteButton(
        R.string.sw_client_delete,
        stringResource(R.string.sw_client_delete_title),
        enabled,
    ) {
        // Deletion goes through confirmClientDelete, so onDeleteClient is not invoked directly
        // from the button.
        confirmClientDelete(
            workspace = workspace,
            client = client,
            onDeleteClient = onDeleteClient,
        )
    }
}

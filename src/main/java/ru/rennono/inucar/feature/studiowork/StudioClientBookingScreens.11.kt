/*
 * Renders two studio screens from a shared StudioWorkspaceState: a car card and an order screen.
 * Each screen finds its client, car or order by id in the workspace lists on every recomposition.
 * StudioCarScreen uses local remembered state to pick one of three views: the car edit form, a
 * look detail, or the car summary with figures, looks, order history and deletion.
 * StudioOrderScreen shows a blank order form when no order matches, and otherwise shows the form
 * for that order with process, invoice and delete actions. Changes go through workspace methods
 * whose completion callbacks either reset local state or call the navigation lambdas, and buttons
 * are gated by workspace.canEdit and workspace.busy.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The car must exist or a not-found view is shown, but the client may be missing; the card still
 * renders, just without the owner button and with order creation disabled.
 */
@Composable
fun StudioCarScreen(
    workspace: StudioWorkspaceState,
    clientId: String,
    carId: String,
    onLook: (String) -> Unit,
    onOrder: (String, String) -> Unit,
    onTryOn: ((String, String) -> Unit)?,
    onOwnerClick: (String) -> Unit,
    onHistory: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    val client = workspace.clients.firstOrNull { it.id == clientId }
    val car = workspace.cars.firstOrNull { it.id == carId }
    if (car == null) {
        StudioRecordNotFound()
        return
    }
    val book = workspace.book
    val looks = workspace.looksOfCar(car)
    val orders = workspace.ordersOfCar(car)
    // Orders without a calculated total count as zero, so totals of 1500, null and 2500 give 4000;
    // a sum of 0 is later shown as a dash instead of a rubles amount.
    val orderSum = orders.sumOf { it.calculatedTotalRubles ?: 0L }
    val context = LocalContext.current
    // Менять автомобиль, примерять образы и удалять его можно только с правом редактирования.
    val canEdit = workspace.canEdit
    // editing is checked before selectedLook, so while the edit form is open an open look detail
    // stays hidden until editing is false again.
    var editing by remember { mutableStateOf(false) }
    var selectedLook by remember { mutableStateOf<String?>(null) }
    // Binds clientId and carId into a no-argument action; when the caller passes no onTryOn this
    // stays null, which hides the try-on button and is also passed to the look detail as its apply
    // action.
    val tryOn: (() -> Unit)? = onTryOn?.let { open -> { open(clientId, carId) } }

    if (editing) {
        // Every workspace client becomes an id-to-name option, and lockedOwner is false, so the
        // edit form lets the car be moved to another owner.
        val ownerOptions = workspace.clients.map { it.id to it.name }
        CarFields(
            title = stringResource(R.string.sw_car_edit_title),
            initial = car,
            ownerOptions = ownerOptions,
            lockedOwner = false,
            saving = workspace.busy,
            error = workspace.error,
            onCancel = {
                workspace.clearError()
                editing = false
            },
            onSubmit = { owner, name, plate, vin, mileage, color, photo, replace, clear ->
                workspace.updateCar(car, owner, name, plate, vin, mileage, color, photo, replace, clear) {
                    // The form closes only when updateCar calls this completion callback;
                    // cancelling instead clears the workspace error first so it does not show up
                    // on the next edit.
                    editing = false
                }
            },
            fillHeight = true,
        )
        // The early return makes the form replace the whole car card instead of stacking above it.
        return
    }

    val lookId = selectedLook
    // The delegated selectedLook is copied into a local val because Kotlin cannot smart-cast a
    // delegated var to non-null.
    if (lookId != null) {
        // onBack clears the selection to return to the card, and onSelect lets the detail switch
        // to another look without leaving this screen.
        StudioLookDetail(
            workspace = workspace,
            lookId = lookId,
            onBack = { selectedLook = null },
            onApplyToCar = tryOn,
            onSelect = { selectedLook = it },
            emptyTitle = stringResource(R.string.sw_car_no_looks),
        )
        return
    }

    StudioOrderPage {
        StudioCard {
            StudioCarPhoto(
                path = workspace.studioAttachment(car.photoFileName),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentScale = ContentScale.Crop,
            )
        }

        StudioCard {
            Text(text = studioCarTitle(car), style = InUCarType.title)
            StudioPlate(car.plate)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // The last argument marks a figure as active: looks when there is at least one,
                // the sum when positive, while the orders figure passes no flag.
                StudioCarFigure(R.string.sw_car_looks, looks.size.toString(), looks.isNotEmpty())
                StudioCarFigure(R.string.sw_car_orders, orders.size.toString())
                StudioCarFigure(
                    R.string.sw_car_order_sum,
                    if (orderSum > 0) rubles(context, orderSum) else "—",
                    orderSum > 0,
                )
            }

            // The owner link appears only when clientId matched a workspace client and navigates
            // with that same id.
            if (client != null) {
                InUCarButton(
                    text = stringResource(R.string.sw_car_owner_label, client.name),
                    onClick = { onOwnerClick(clientId) },
                    style = InUCarButtonStyle.Text,
                )
            }
            // A blank VIN or colour and a null mileage are left out instead of shown as empty
            // rows.
            if (car.vin.isNotBlank()) LabeledText(R.string.sw_vin, car.vin)
            car.mileageKm?.let {
                LabeledText(R.string.sw_car_mileage, stringResource(R.string.sw_car_mileage_km, it))
            }
            if (car.color.isNotBlank()) LabeledText(R.string.sw_color, car.color)
            InUCarButton(
                text = stringResource(R.string.sw_client_edit),
                onClick = { editing = true },
                enabled = canEdit,
                style = InUCarButtonStyle.Text,
            )
        }

        // Заказ создаётся только для автомобиля с владельцем.
        InUCarButton(
            text = stringResource(R.string.sw_car_create_order),
            onClick = { onOrder(clientId, carId) },
            enabled = client != null && canEdit,
        )
        // The try-on button exists only when a handler was supplied and is disabled without edit
        // rights.
        if (tryOn != null) {
            InUCarButton(
                text = stringResource(R.string.sw_car_try_on),
                onClick = tryOn,
                style = InUCarButtonStyle.Secondary,
                enabled = canEdit,
            )
        }

        StudioCard {
            Text(
                text = if (looks.isEmpty()) stringResource(R.string.sw_car_looks_title)
                else stringResource(R.string.sw_car_looks_title_count, looks.size),
                style = InUCarType.heading,
            )
            // An empty list shows the plain heading plus an empty state; otherwise the heading
            // carries the count, for example three looks give the counted title with 3.
            if (looks.isEmpty()) {
                InUCarState(kind = InUCarStateKind.Empty, title = stringResource(R.string.sw_car_no_looks))
            }
            looks.forEach { look ->
                val imagePath = workspace.studioAttachment(look.imageFileName)
                // Tapping a tile sets selectedLook, so the next recomposition swaps the whole card
                // for StudioLookDetail.
                StudioOrderTile(onClick = { selectedLook = look.id }) {
                    InUCarThumbnailRow(
                        title = studioStamp(look.createdAt),
                        thumbnail = {
                            StudioCarPhoto(
                                path = imagePath,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        },
                    )
                }
                // «Поделиться» есть только у образа с сохранённым снимком; пока идёт работа, кнопка неактивна.
                if (imagePath != null) {
                    InUCarButton(
                        text = stringResource(R.string.sw_share),
                        onClick = { workspace.shareLook(look, imagePath, context) },
                        style = InUCarButtonStyle.Text,
                        enabled = !workspace.busy,
                    )
                }
            }
        }

        // History lists only this car's orders, resolved with the workspace book.
        StudioOrderHistory(book, orders, onHistory)
        // Deletion needs edit rights; onDeleted goes to deleteCar as its completion callback, so
        // navigation away happens through the workspace.
        StudioDeleteButton(
            R.string.sw_car_delete,
            stringResource(R.string.sw_car_delete_title),
            canEdit,
            onConfirm = { workspace.deleteCar(car, onDeleted) },
        )
    }
}

/**
 * Client, car and order are resolved separately, so any of them may be null; a null client shows a
 * dash in the heading.
 */
@Composable
fun StudioOrderScreen(
    workspace: StudioWorkspaceState,
    clientId: String,
    carId: String?,
    orderId: String?,
    editInitiallyOpen: Boolean,
    cameraAvailable: Boolean,
    onProcess: (String?) -> Unit,
    onClose: () -> Unit,
    onInvoicePdf: ((StudioOrder) -> Unit)?,
) {
    val client = workspace.clients.firstOrNull { it.id == clientId }
    // A null carId gives a null car, which is passed on as is to the order form.
    val car = carId?.let { id -> workspace.cars.firstOrNull { it.id == id } }
    val order = orderId?.let { id -> workspace.orders.firstOrNull { it.id == id } }
    val context = LocalContext.current
    // Обрабатывать и удалять заказ можно только с правом редактирования.
    val canEdit = workspace.canEdit

    // A null orderId and an id with no matching order both lead to the new-order form.
    if (order == null) {
        // Новый заказ: форма без существующего заказа.
        InUCarScreen(title = stringResource(R.string.studio_work_orders_title)) {
            Text(InUCar.strings.orderTitle(client?.name ?: "—"), style = InUCarType.heading)
            StudioOrderFormContent(
                workspace = workspace,
                client = client,
                car = car,
                existingOrder = null,
                cameraAvailable = cameraAvailable,
                onClose = onClose,
            )
        }
        return
    }

    // Existing orders reuse the same form with existingOrder set, and editInitiallyOpen decides
    // whether it opens in edit mode.
    InUCarScreen(title = stringResource(R.string.studio_work_orders_title)) {
        Text(InUCar.strings.orderTitle(client?.name ?: "—"), style = InUCarType.heading)
        StudioOrderFormContent(
            workspace = workspace,
            client = client,
            car = car,
            existingOrder = order,
            cameraAvailable = cameraAvailable,
            onClose = onClose,
            initialEdit = editInitiallyOpen,
        )
        // Processing hands the order id to the caller and, unlike deletion, is not disabled while
        // the workspace is busy.
        if (canEdit) {
            InUCarButton(
                text = stringResource(R.string.studio_order_process),
                onClick = { onProcess(order.id) },
                style = InUCarButtonStyle.Secondary,
            )
        }
        // An invoice PDF is offered only for completed orders and only when the caller supplied a
        // handler.
        if (order.status == StudioOrderStatus.COMPLETED && onInvoicePdf != null) {
            InUCarButton(
                text = stringResource(R.string.studio_order_invoice_pdf),
                onClick = { onInvoicePdf(order) },
                style = InUCarButtonStyle.Secondary,
            )
        }
        // trashOrder runs the close callback when it finishes, and the button is disabled while
        // the workspace is busy, so a second tap during the operation has no effect.
        if (canEdit) {
            InUCarButton(
                text = stringResource(R.string.studio_order_delete),
                onClick = { workspace.trashOrder(order) { onClose() } },
                style = InUCarButtonStyle.Danger,
                enabled = !workspace.busy,
            )
        }
    }
}

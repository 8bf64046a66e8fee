/*
 * Shows one order, looked up by id in the book, as a column of cards. Data is read from the book,
 * and stage changes, PDF opening and client links are sent to the workspace state. Editing actions
 * need the state to be editable and not busy; opening the naryad PDF needs only that it is not
 * busy. An id that matches no order shows an empty page and returns early. The share sheet is
 * drawn over the page while a saved flag is set.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.feature.studiowork.clientorder.StudioOrderShareScreen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// One order: its stage, the naryad with its signatures, the inspection act and intake, the
// order's money on tiers with finance, and the client's order link.
@Composable
fun StudioOrderOverview(
    book: StudioBook,
    state: StudioWorkspaceState,
    tier: StudioTier,
    orderId: String,
    onEdit: () -> Unit,
    onSign: () -> Unit,
    onInspection: () -> Unit,
    onIntake: () -> Unit,
    onClient: (String) -> Unit,
) {
    val context = LocalContext.current
    val order = book.order(orderId)
    // With no order for the id, the empty state is shown and nothing after it runs.
    if (order == null) {
        StudioOrderPage { InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_record_not_found)) }
        return
    }
    // Keyed by order.id, so opening another order starts with the sheet closed; rememberSaveable
    // keeps the flag across configuration changes.
    var sharing by rememberSaveable(order.id) { mutableStateOf(false) }
    // One flag gates editing, the sign button and the stage chips, so nothing can change while an
    // operation is running.
    val editable = state.editable && !state.busy
    val client = book.client(order.clientID)
    StudioOrderPage {
        StudioCard {
            Text(context.orderNumber(order), style = InUCarType.title)
            StudioOrderStatusBadge(order.status)
            book.car(order.carID)?.summary?.takeIf { it.isNotBlank() }?.let { Text(it, style = InUCarType.body) }
            LabeledText(R.string.sw_total, context.rubles(order.totalRubles))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                if (client != null) InUCarButton(client.name.ifBlank { stringResource(R.string.sw_client) }, { onClient(client.id) }, style = InUCarButtonStyle.Text)
                InUCarButton(stringResource(R.string.sw_client_edit), onEdit, style = InUCarButtonStyle.Secondary, enabled = editable)
                InUCarButton(stringResource(R.string.sw_share), { sharing = true }, style = InUCarButtonStyle.Text)
            }
        }
        StudioCard {
            StudioHeading(R.string.sw_status)
            // The current stage is sent along with the chosen one, not the chosen one alone.
            StudioOrderStages(order.status, editable) { next -> state.changeOrderStage(order.id, order.status, next) }
            // The failed id is compared without regard to case, so "AB1" matches "ab1".
            if (state.failedStageOrderId.equals(order.id, ignoreCase = true)) {
                Text(stringResource(R.string.sw_save_error), color = InUCarPalette.danger, style = InUCarType.support)
            }
        }
        StudioCard {
            StudioHeading(R.string.sw_naryad)
            val signature = book.signatureState(order)
            Text(stringResource(signature.label()), color = InUCarPalette.secondaryText, style = InUCarType.support)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                InUCarButton(stringResource(R.string.sw_sign), onSign, enabled = editable)
                // The PDF stays available without edit rights and is blocked only while the state
                // is busy.
                InUCarButton(stringResource(R.string.sw_full_naryad), { state.openPdf(order, false) }, style = InUCarButtonStyle.Secondary, enabled = !state.busy)
            }
            // Remote signing gets the client app signature, which may be null, and the current
            // signature state.
            StudioRemoteSignActions(order, state, book.clientAppSignature(order), signature, onSign)
        }
        // The intake button is passed to the inspection card as trailing content.
        StudioInspectionOrderCard(book, order, onInspection) {
            InUCarButton(stringResource(R.string.sw_act_intake), onIntake, style = InUCarButtonStyle.Text)
        }
        // Pay of the staff counts against the order only where the staff section is sold.
        if (tier.finance) StudioOrderMoneyCard(order, book, state, includesStaff = tier == StudioTier.Max)
    }
    // The sheet uses server storage only when storageMode is exactly "server".
    if (sharing) {
        StudioOrderShareScreen(
            orderNumber = context.orderNumber(order),
            serverStorage = state.storageMode == "server",
            onPublish = { state.publishClientLink(order.id) },
            onRevoke = { state.revokeClientLink(order.id) },
            onClose = { sharing = false },
        )
    }
}

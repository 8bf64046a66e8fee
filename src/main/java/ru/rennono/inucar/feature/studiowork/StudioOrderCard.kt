/*
 * Compose pieces that draw an order as a clickable tile and let its stage be chosen.
 * StudioOrderCard and StudioOrderRow both put StudioOrderHeadline, which is the number and a
 * status badge, inside a StudioOrderTile. The card adds the client and car line, the total and
 * optional action buttons. The badge colour comes from studioOrderStatusColor. Every action here
 * only calls a handler given by the caller; no book or workspace state is changed in this file.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.team.memberStatusTitle
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// An order of the grid and the histories: number, stage, client and car, total. The client, the
// next stage and sharing are offered only when their handlers are given.
@Composable
fun StudioOrderCard(
    book: StudioBook,
    order: StudioOrder,
    onShare: (() -> Unit)? = null,
    onSelectClient: ((String) -> Unit)? = null,
    onAdvance: ((StudioOrderStatus) -> Unit)? = null,
    editable: Boolean = false,
    failed: Boolean = false,
    onOpenOrder: () -> Unit,
) {
    // The context is needed for rubles and orderNumber formatting, which are not string resources.
    val context = LocalContext.current
    val client = book.client(order.clientID)
    StudioOrderTile(onOpenOrder) {
        StudioOrderHeadline(order)
        // A client name and a car summary become "name · summary"; a blank summary is dropped, and
        // with neither present the line is skipped.
        val subject = listOfNotNull(client?.name, book.car(order.carID)?.summary?.ifBlank { null })
        if (subject.isNotEmpty()) {
            Text(subject.joinToString(" · "), color = InUCarPalette.secondaryText, style = InUCarType.support)
        }
        Text(context.rubles(order.totalRubles), color = InUCarPalette.gold, style = InUCarType.dataMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // The client button needs both a known client and a handler; a blank client name falls
            // back to the generic client label.
            if (client != null && onSelectClient != null) {
                InUCarButton(client.name.ifBlank { stringResource(R.string.sw_client) }, { onSelectClient(client.id) }, style = InUCarButtonStyle.Text)
            }
            // next is null on the last stage, so an issued order shows no advance button. When the
            // card is not editable, the button is still shown but disabled.
            val next = order.status.next
            if (next != null && onAdvance != null) {
                InUCarButton(
                    "\u2192 " + stringResource(memberStatusTitle(next)),
                    { onAdvance(next) },
                    style = InUCarButtonStyle.Secondary,
                    enabled = editable,
                )
            }
            if (onShare != null) InUCarButton(stringResource(R.string.sw_share), onShare, style = InUCarButtonStyle.Text)
        }
        // failed shows the save error under the actions; the card does not reset it.
        if (failed) Text(stringResource(R.string.sw_save_error), color = InUCarPalette.danger, style = InUCarType.support)
    }
}

// A short order row: number, stage and the acceptance day.
@Composable
fun StudioOrderRow(order: StudioOrder, onClick: () -> Unit) {
    StudioOrderTile(onClick) {
        StudioOrderHeadline(order)
        // Shows the acceptance day, or the creation day while the order has not been accepted.
        Text(studioDate(order.acceptedOn ?: order.createdAt), color = InUCarPalette.secondaryText, style = InUCarType.support)
    }
}

/**
 * The number takes weight 1f, so a long number wraps while the badge keeps its place at the end of
 * the row.
 */
@Composable
private fun StudioOrderHeadline(order: StudioOrder) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(LocalContext.current.orderNumber(order), Modifier.weight(1f), style = InUCarType.heading)
        StudioOrderStatusBadge(order.status)
    }
}

/**
 * The badge is a pill tinted with the status colour at 14% alpha, with the label in the full
 * colour.
 */
@Composable
fun StudioOrderStatusBadge(status: StudioOrderStatus) {
    val color = studioOrderStatusColor(status)
    Text(
        stringResource(memberStatusTitle(status)),
        Modifier
            .background(color.copy(alpha = .14f), CircleShape)
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        color = color,
        style = InUCarType.label,
    )
}

// The stages as chips; picking another one hands it on.
@Composable
fun StudioOrderStages(current: StudioOrderStatus, enabled: Boolean, onSelect: (StudioOrderStatus) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        // Every stage is offered, including earlier ones. Tapping the current stage does nothing,
        // and enabled switches all chips at once.
        StudioOrderStatus.entries.forEach { status ->
            FilterChip(
                selected = status == current,
                onClick = { if (status != current) onSelect(status) },
                label = { Text(stringResource(memberStatusTitle(status))) },
                enabled = enabled,
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
            )
        }
    }
}

/**
 * The when has no else branch, so a new stage will not compile until it is given a colour here.
 */
private fun studioOrderStatusColor(status: StudioOrderStatus): Color = when (status) {
    StudioOrderStatus.new -> InUCarPalette.steel
    StudioOrderStatus.inWork -> InUCarPalette.gold
    StudioOrderStatus.ready -> InUCarPalette.success
    StudioOrderStatus.issued -> InUCarPalette.secondaryText
}

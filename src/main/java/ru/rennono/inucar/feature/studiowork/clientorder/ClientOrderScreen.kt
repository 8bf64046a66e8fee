/*
 * Renders a client's view of a studio order from a load state. A top bar with a close action wraps
 * a pull-to-refresh scroll area. That area shows a loading, gone or failed state, or, for a ready
 * reply, an optional signing card followed by the order snapshot. The snapshot builds cards for
 * progress, car, works and money, documents and studio contacts, each only when it has something
 * to show. All user actions go back to the caller through callbacks, except the dial and route
 * intents, which the studio card starts itself.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.team.memberStatusTitle
import ru.rennono.inucar.feature.studiowork.team.studioRubles
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Only the Ready branch uses authorized, ownDocument, resolving and ownershipError, and only when
 * the reply carries a signing. The other states ignore them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientOrderScreen(
    state: ClientOrderLoad,
    refreshing: Boolean,
    authorized: Boolean,
    ownDocument: ClientOrderOwnDocument?,
    resolving: Boolean,
    ownershipError: Int?,
    onClose: () -> Unit,
    onOpenDocument: (ClientOrderSigning) -> Unit,
    onRefresh: () -> Unit,
) {
    // The scaffold's container is transparent, so the scaffold paints no background of its own
    // behind the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.swb_client_title)) },
                actions = {
                    InUCarButton(
                        text = stringResource(R.string.swb_done),
                        onClick = onClose,
                        style = InUCarButtonStyle.Text,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = InUCarPalette.elevated),
            )
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = refreshing && state != ClientOrderLoad.Loading,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The box centres the column horizontally, so on wide screens the content stops at
            // contentMaxWidth and sits in the middle.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // This column supplies the scrolling the surrounding pull-to-refresh box reacts
                // to. Padding comes after verticalScroll, so the inset scrolls along with the
                // content.
                Column(
                    modifier = Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(InUCarSpacing.pageInset),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
                ) {
                    when (state) {
                        // The pull indicator is suppressed while in this state, because
                        // isRefreshing also requires state != Loading. A reload from Loading
                        // therefore shows only this full-screen state.
                        ClientOrderLoad.Loading -> InUCarState(
                            kind = InUCarStateKind.Loading,
                            title = stringResource(R.string.swb_client_loading),
                        )
                        ClientOrderLoad.Gone -> InUCarCard(Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.swb_client_gone))
                        }
                        // A failed load is retried through the same onRefresh as the pull gesture.
                        // The button is disabled while a refresh is running, so repeated taps do
                        // not stack requests.
                        ClientOrderLoad.Failed -> InUCarCard(Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                                InUCarState(
                                    kind = InUCarStateKind.Error,
                                    title = stringResource(R.string.swb_client_failed),
                                    message = stringResource(R.string.swb_client_failed_detail),
                                )
                                InUCarButton(
                                    text = stringResource(R.string.swb_try_again),
                                    onClick = onRefresh,
                                    enabled = !refreshing,
                                )
                            }
                        }
                        is ClientOrderLoad.Ready -> {
                            val reply = state.reply
                            // The signing card appears only when the reply has signing data. Its
                            // onOpen binds that same signing object to the caller's callback.
                            reply.signing?.let { signing ->
                                ClientSigningCard(
                                    reply = reply.snapshot,
                                    signing = signing,
                                    authorized = authorized,
                                    document = ownDocument,
                                    resolving = resolving,
                                    error = ownershipError,
                                    onOpen = { onOpenDocument(signing) },
                                    onRetry = onRefresh,
                                )
                            }
                            // The snapshot is always drawn under the signing card, whether the
                            // card is present or not.
                            OrderSnapshot(reply.snapshot)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Emits its cards straight into the caller's Column without a container of its own, so the gaps
 * between them come from that column's spacedBy(InUCarSpacing.l).
 */
@Composable
private fun OrderSnapshot(snapshot: ClientOrderSnapshot) {
    val status = snapshot.status
    // A null status shows a dash in the header line. The progress card below uses the "unknown"
    // text for the same case instead.
    val statusText = status?.let { stringResource(memberStatusTitle(it)) }
        ?: stringResource(R.string.swb_dash)

    Text(snapshot.order.number, color = InUCarPalette.gold, style = InUCarType.title)
    Text(stringResource(R.string.swb_client_status, statusText))

    ClientOrderCard(R.string.swb_client_progress) {
        val currentStage = status?.let { stringResource(memberStatusTitle(it)) }
            ?: stringResource(R.string.swb_client_unknown)
        val stageText = stringResource(R.string.swb_client_stage, currentStage)
        // At or above the font-scale threshold the steps are stacked as a text list. Below it they
        // are drawn side by side as bars with labels.
        if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) {
            // clearAndSetSemantics replaces the step labels with one description, so a screen
            // reader announces only the current stage and not every step.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics { contentDescription = stageText },
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // A step counts as active when its ordinal is at or before the current status, so
                // highlighting follows the declaration order of StudioOrderStatus. Example: if
                // status has ordinal 2, entries 0, 1 and 2 are gold and the rest are grey. A null
                // status highlights none.
                StudioOrderStatus.entries.forEach { item ->
                    val active = status != null && item.ordinal <= status.ordinal
                    Text(
                        stringResource(memberStatusTitle(item)),
                        color = if (active) InUCarPalette.gold else InUCarPalette.secondaryText,
                        style = InUCarType.support,
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics { contentDescription = stageText },
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top,
            ) {
                StudioOrderStatus.entries.forEach { item ->
                    val active = status != null && item.ordinal <= status.ordinal
                    // weight(1f) gives every status entry an equal share of the row width, however
                    // long its label is.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    ) {
                        // A thin rounded bar of height InUCarSpacing.xs, gold for reached steps
                        // and the pressed colour otherwise.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(InUCarSpacing.xs)
                                .background(
                                    if (active) InUCarPalette.gold else InUCarPalette.pressed,
                                    CircleShape,
                                ),
                        )
                        Text(
                            stringResource(memberStatusTitle(item)),
                            style = InUCarType.label,
                        )
                    }
                }
            }
        }
        // OrderRow draws nothing for a null value, so a date that clientOrderDay turns into null
        // leaves no row at all.
        OrderRow(R.string.swb_client_accepted, clientOrderDay(snapshot.order.acceptedOn))
        OrderRow(R.string.swb_client_due, clientOrderDay(snapshot.order.dueOn))
    }

    // The car card appears only when the snapshot has a car. A blank title falls back to the card
    // heading text, and a blank plate is skipped.
    snapshot.car?.let { car ->
        ClientOrderCard(R.string.swb_client_car) {
            Text(car.title.ifBlank { stringResource(R.string.swb_client_car) })
            if (car.plate.isNotBlank()) Text(car.plate)
        }
    }

    // The card is shown if there is at least one work item or any money data, so money totals can
    // appear with an empty work list.
    if (snapshot.works.isNotEmpty() || snapshot.money != null) {
        ClientOrderCard(R.string.swb_client_works) {
            snapshot.works.forEach { item ->
                val name = item.name.ifBlank { stringResource(R.string.swb_work_item) }
                // Items with a quantity above 1 get the formatted "name with quantity" title,
                // while the others show the bare name. The line sum is quantity times unit price,
                // widened to Long first. Example: quantity 3 at 1500 gives 4500.
                OrderRow(
                    title = if (item.quantity > 1) {
                        stringResource(R.string.swb_quantity, name, item.quantity)
                    } else name,
                    value = studioRubles(item.quantity.toLong() * item.priceRubles),
                )
            }
            snapshot.money?.let { money ->
                OrderRow(R.string.swb_client_total, studioRubles(money.totalRubles))
                OrderRow(R.string.swb_client_paid, studioRubles(money.paidRubles))
                // A negative remainder is clamped to zero. Example: total 10000, paid 12000,
                // remaining -2000 shows 0.
                OrderRow(
                    R.string.swb_client_remaining,
                    studioRubles(money.remainingRubles.coerceAtLeast(0)),
                )
            }
        }
    }

    // clientDocumentStatus yields a string resource id or null. The documents card appears if
    // either document has a status, and each row is skipped when its own status is null.
    val naryad = clientDocumentStatus(snapshot.documents.naryad)
    val inspection = clientDocumentStatus(snapshot.documents.inspection)
    if (naryad != null || inspection != null) {
        ClientOrderCard(R.string.swb_client_documents) {
            OrderRow(R.string.swb_client_naryad, naryad?.let { stringResource(it) })
            OrderRow(R.string.swb_client_inspection, inspection?.let { stringResource(it) })
        }
    }

    val studio = snapshot.studio
    // Phone and route come from helpers that can return null. A non-blank address whose route is
    // null does not by itself open the studio card, because the card needs a name, a route or a
    // phone.
    val phone = clientDialNumber(studio.phone)
    val route = clientRouteUrl(studio.address)
    if (studio.name.isNotBlank() || route != null || phone != null) {
        ClientOrderCard(R.string.swb_studio) {
            // The context is read during composition so that the click lambdas below can start
            // activities with it.
            val context = LocalContext.current
            if (studio.name.isNotBlank()) Text(studio.name)
            if (studio.address.isNotBlank()) Text(studio.address)
            phone?.let {
                // ACTION_DIAL opens the dialer with the number filled in and places no call, so it
                // needs no call permission. fromParts passes the number as the tel URI's
                // scheme-specific part.
                InUCarButton(
                    text = stringResource(R.string.swb_client_call),
                    onClick = {
                        context.openIntent(
                            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", it, null)),
                        )
                    },
                    style = InUCarButtonStyle.Secondary,
                )
            }
            // The route string is parsed as a URI and handed to whichever app handles ACTION_VIEW
            // for it.
            route?.let {
                InUCarButton(
                    text = stringResource(R.string.swb_client_route),
                    onClick = {
                        context.openIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    },
                    style = InUCarButtonStyle.Secondary,
                )
            }
        }
    }
}

/**
 * Only ActivityNotFoundException is caught. Any other failure from startActivity still propagates
 * to the caller.
 */
private fun Context.openIntent(intent: Intent) {
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Нет приложения для этого действия — нажатие просто ничего не делает.
    }
}

/**
 * Shared card shell: title is a string resource id shown as a heading, and content runs inside a
 * Column with small spacing.
 */
@Composable
fun ClientOrderCard(
    title: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(stringResource(title), style = InUCarType.heading)
            content()
        }
    }
}

/**
 * Resolves the resource title and delegates, so both overloads share the layout and the null-value
 * rule.
 */
@Composable
private fun OrderRow(title: Int, value: String?) {
    OrderRow(stringResource(title), value)
}

@Composable
private fun OrderRow(title: String, value: String?) {
    // A null value skips the whole row, title included, so callers can pass optional values
    // directly.
    value ?: return
    // Uses the same font-scale threshold as the progress steps. Large text stacks the label above
    // the value instead of squeezing them side by side.
    if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(title, color = InUCarPalette.secondaryText, style = InUCarType.support)
            Text(value, style = InUCarType.dataMedium)
        }
    } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            verticalAlignment = Alignment.Top,
        ) {
            // The title takes the remaining width and may wrap, while the value keeps its natural
            // width at the end of the row.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
            Text(value, style = InUCarType.dataMedium)
        }
    }
}

/**
 * Shows one block chosen by the signing status. Any ownership error is then appended below it,
 * whatever the status.
 */
@Composable
private fun ClientSigningCard(
    reply: ClientOrderSnapshot,
    signing: ClientOrderSigning,
    authorized: Boolean,
    document: ClientOrderOwnDocument?,
    resolving: Boolean,
    error: Int?,
    onOpen: () -> Unit,
    onRetry: () -> Unit,
) {
    ClientOrderCard(R.string.swb_client_naryad) {
        when (signing.status) {
            ClientOrderSigning.Status.pending -> {
                Text(stringResource(R.string.swb_sign_waiting), style = InUCarType.title)
                // The pending deadline shows only the date of expiresAt, without the time.
                val until = stringResource(
                    R.string.swb_sign_until,
                    clientSignTime(signing.expiresAt, withTime = false),
                )
                // listOfNotNull drops a missing total, so without money data the line reads as the
                // order number and the deadline, joined by " · ".
                Text(
                    listOfNotNull(
                        reply.order.number,
                        reply.money?.totalRubles?.let(::studioRubles),
                        until,
                    ).joinToString(" · "),
                )
                InUCarButton(
                    text = stringResource(R.string.swb_sign_read),
                    onClick = onOpen,
                )
            }
            // The signed title includes the signing time only when signedAt is known. Otherwise it
            // uses the plain "signed" text.
            ClientOrderSigning.Status.signed -> {
                val signedAt = signing.signedAt
                val title = signedAt?.let {
                    stringResource(
                        R.string.swb_sign_signed_date,
                        clientSignTime(it, withTime = true),
                    )
                } ?: stringResource(R.string.swb_sign_signed)
                Text(title, style = InUCarType.title)
                // With a document present, its own signing time is shown and the button calls
                // document.open directly rather than the screen's onOpenDocument.
                if (document != null) {
                    Text(
                        stringResource(
                            R.string.swb_sign_owned,
                            clientSignTime(document.signedAt, withTime = true),
                        ),
                    )
                    InUCarButton(
                        text = stringResource(R.string.swb_sign_open),
                        onClick = document.open,
                    )
                } else {
                    // Without a document the same "not you" text is shown, as a loading state
                    // while resolving and as plain text otherwise.
                    if (resolving) {
                        InUCarState(
                            kind = InUCarStateKind.Loading,
                            title = stringResource(R.string.swb_sign_not_you),
                        )
                    } else {
                        Text(stringResource(R.string.swb_sign_not_you))
                    }
                    // Only unauthorized users get this link. It calls the same onOpen as the
                    // pending "read" button.
                    if (!authorized) {
                        TextButton(
                            onClick = onOpen,
                        ) { Text(stringResource(R.string.swb_sign_sign_other)) }
                    }
                }
            }
            // The changed, expired and closed statuses show only a message and offer no action.
            ClientOrderSigning.Status.changed -> Text(stringResource(R.string.swb_sign_changed))
            ClientOrderSigning.Status.expired -> Text(stringResource(R.string.swb_sign_expired))
            ClientOrderSigning.Status.closed -> Text(stringResource(R.string.swb_sign_closed))
        }
        // error holds a string resource id, which is shown as an error state.
        error?.let {
            InUCarState(
                kind = InUCarStateKind.Error,
                title = stringResource(it),
            )
            // Every error except swb_sign_signed_other offers a retry through onRefresh. The retry
            // button is disabled while resolving is true.
            if (it != R.string.swb_sign_signed_other) {
                InUCarButton(
                    text = stringResource(R.string.swb_retry),
                    onClick = onRetry,
                    enabled = !resolving,
                    style = InUCarButtonStyle.Text,
                )
            }
        }
    }
}

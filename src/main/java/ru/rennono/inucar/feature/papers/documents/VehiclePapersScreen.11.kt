/*
 * Renders a collapsible folder card that lists work orders and, below them, accident notices from
 * an archive load. Whether it is open comes from the caller's stored choice or, when that is null,
 * from whether there is content or a read failure. Tapping the header only reports the flipped
 * value through onExpand, so the caller must keep it and pass it back as expansion for the folder
 * to change. Each order row gets a title and a status line built from its details, and each notice
 * shows the day it occurred.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * A null expansion means the user has made no choice yet, so the folder opens or closes on its own
 * from the data.
 */
@Composable
internal fun WorkOrdersFolder(
    orders: List<OrdersRow>,
    onOpen: (OrdersRow) -> Unit,
    onAdd: () -> Unit,
    notices: AccidentArchiveLoad,
    onRetryArchive: () -> Unit,
    onNotice: (AccidentNotice) -> Unit,
    expansion: Boolean?,
    onExpand: (Boolean) -> Unit,
) {
    val feedback = LocalHapticFeedback.current
    val language = currentAppLanguage()
    // Notices are read only from a Read load, so Loading and Unreadable states list none and only
    // show their state panels.
    val archived = (notices as? AccidentArchiveLoad.Read)?.notices.orEmpty()
    // Without an explicit choice the folder opens when it has something to show or the archive needs attention.
    val expanded = expansion
        ?: (orders.isNotEmpty() || archived.isNotEmpty() || notices is AccidentArchiveLoad.Unreadable)
    PaperCard {
        // The header row is the only toggle, so accessibility services get the open or closed
        // state from this text.
        val stateText = stringResource(
            if (expanded) R.string.papers_orders_expanded else R.string.papers_orders_collapsed,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = InUCarLayout.minimumTarget)
                .semantics { stateDescription = stateText }
                .clickable(role = Role.Button) {
                    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Nothing changes here until the caller feeds the value back. For example,
                    // with expansion null and one order, expanded is true, a tap sends false, and
                    // the folder closes once false is passed in.
                    onExpand(!expanded)
                },
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PaperDocumentIcon()
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                Text(text = stringResource(R.string.papers_orders), style = InUCarType.heading)
                // The promise line appears only while collapsed, hinting at what the folder holds.
                if (!expanded) {
                    Text(
                        text = stringResource(R.string.papers_orders_promise),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support,
                    )
                }
            }
            Icon(
                painter = painterResource(R.drawable.handbook_chevron),
                contentDescription = null,
                modifier = Modifier.rotate(if (expanded) -90f else 90f),
                tint = InUCarPalette.gold,
            )
        }
        if (expanded) {
            // The add button comes before the rows, so it stays reachable when there are no
            // orders.
            InUCarButton(stringResource(R.string.papers_orders_add), onAdd)
            for (row in orders) {
                val title = orderTitle(row)
                // Signed orders take their date from signedOrderDate, while unsigned ones read the
                // date stored under their own dateKey, which gives null when it is absent.
                val date = if (row.signed) {
                    signedOrderDate(row.details, language)
                } else {
                    row.details.dateAt(row.dateKey)?.let { it.paperDate() }
                }
                // Signed orders with a date show the signed text and add the sum only when
                // totalRubles parses as a Long. "12500" adds the sum, while a missing or
                // non-numeric value shows the date alone. A signed order with no date falls
                // through to the warranty label or an empty string.
                val status = if (row.signed && date != null) {
                    val total = row.details.textAt("totalRubles")?.toLongOrNull()
                    if (total == null) {
                        stringResource(R.string.papers_orders_signed_date, date)
                    } else {
                        stringResource(R.string.papers_orders_signed_sum, date, language.rubles(total))
                    }
                } else if (row.warranty) {
                    stringResource(R.string.papers_warranty)
                } else {
                    date ?: ""
                }
                InUCarCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { onOpen(row) },
                ) {
                    WorkOrderDocumentRow(title, status)
                }
            }
            if (notices is AccidentArchiveLoad.Loading) {
                InUCarState(
                    kind = InUCarStateKind.Loading,
                    message = stringResource(R.string.papers_loading),
                )
            }
            // Retry hands control back to the caller, which is expected to reload and replace
            // notices.
            if (notices is AccidentArchiveLoad.Unreadable) {
                InUCarState(
                    kind = InUCarStateKind.Error,
                    message = stringResource(R.string.papers_unreadable_help),
                    action = InUCarStateAction(stringResource(R.string.papers_retry), onRetryArchive),
                )
            }
            for (notice in archived) {
                InUCarCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { onNotice(notice) },
                ) {
                    WorkOrderDocumentRow(
                        stringResource(R.string.papers_accident_notice),
                        (notice.occurredAt.atZone(ZoneId.systemDefault()).toLocalDate()).paperDate(),
                    )
                }
            }
        }
    }
}

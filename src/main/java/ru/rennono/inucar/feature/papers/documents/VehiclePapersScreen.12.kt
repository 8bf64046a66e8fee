/*
 * Builds the rows that list work-order papers. orderRowContent derives an optional subtitle,
 * detail line and warranty label from an OrdersRow and hands them to WorkOrderDocumentRow, which
 * lays out a thumbnail row with the paper icon and a trailing chevron. toggleWithHaptic pairs a
 * haptic tick with flipping an expanded flag.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType

// This file shows part of the top-level functions of the vehicle papers screen:
// the haptic toggle helper, the work-order row content, the work-order document
// row and the paper document icon.

private fun toggleWithHaptic(feedback: HapticFeedback, onToggle: (Boolean) -> Unit, expanded: Boolean) {
    // Feedback fires before the callback, and onToggle gets the inverted state: expanded=true
    // calls onToggle(false).
    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    onToggle(!expanded)
}

@Composable
private fun ColumnScope.orderRowContent(row: OrdersRow, title: String, subtitle: String) {
    // A blank or whitespace-only subtitle becomes null, so the row shows no subtitle.
    val rowSubtitle = subtitle.takeIf { it.isNotBlank() }
    // signed is checked first, so a row that is both signed and manual shows the signed detail. A
    // manual row whose "note" is missing or blank gets no detail.
    val rowDetail = when {
        row.signed -> signedOrderCar(row.details)
        row.manual -> row.details.textAt("note")?.takeIf { it.isNotBlank() }
        else -> null
    }
    val rowWarranty = if (row.warranty) warrantyDetail(row) else null
    WorkOrderDocumentRow(title = title, subtitle = rowSubtitle, detail = rowDetail)
    // The warranty label is emitted after the row in the caller's column, so it sits beneath it.
    rowWarranty?.let { Text(text = it, color = InUCarPalette.secondaryText, style = InUCarType.label) }
}

@Composable
internal fun WorkOrderDocumentRow(
    title: String,
    subtitle: String?,
    detail: String? = null,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InUCarThumbnailRow(
            title = title,
            subtitle = subtitle,
            detail = detail,
            modifier = Modifier.weight(1f),
        ) {
            PaperDocumentIcon()
        }
        Icon(
            painter = painterResource(R.drawable.handbook_chevron),
            contentDescription = null,
            tint = InUCarPalette.tertiaryText,
        )
    }
}

@Composable
fun PaperDocumentIcon() {
    Icon(
        painter = painterResource(R.drawable.spravochniki_article_book),
        contentDescription = null,
        tint = InUCarPalette.gold,
    )
}

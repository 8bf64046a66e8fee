package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.format.DateTimeFormatter
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Composable row that displays one money operation of a studio book, with its article,
// accounts, date, optional order button and an optional edit click.
@Composable
private fun StudioOperationRow(
    operation: StudioMoneyOperation,
    book: StudioBook,
    onOrder: ((String) -> Unit)? = null,
    onEdit: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The first configured locale localizes the month name below.
    val locale = context.resources.configuration.locales[0]
    // IDs match case-insensitively, and an unknown ID yields null instead of failing.
    val article = book.articles.firstOrNull { it.id.equals(operation.articleID, ignoreCase = true) }
        ?.let { studioArticleDisplayName(it) }
    val account = book.accounts.firstOrNull { it.id.equals(operation.accountID, ignoreCase = true) }
        ?.let { studioAccountDisplayName(it) }
    val target = book.accounts.firstOrNull { it.id.equals(operation.toAccountID, ignoreCase = true) }
        ?.let { studioAccountDisplayName(it) }
    val linkedOrder = book.order(operation.orderID)
    // The headline falls back from comment to article name to the kind label, so it is never
    // blank.
    val primary = operation.comment.ifBlank { article ?: stringResource(operation.kind.label()) }
    val amount = rubles(context, operation.amountRubles)
    val color = when (operation.kind) {
        StudioOperationKind.income -> InUCarPalette.success
        StudioOperationKind.expense -> InUCarPalette.warning
        StudioOperationKind.transfer -> InUCarPalette.primaryText
    }
    val prefix = when (operation.kind) {
        StudioOperationKind.income -> "+"
        StudioOperationKind.expense -> "\u2212"
        StudioOperationKind.transfer -> ""
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onEdit != null) Modifier.clickable(onClick = onEdit) else Modifier),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
        ) {
            Text(primary, modifier = Modifier.weight(1f))
            Text(prefix + amount, color = color, style = InUCarType.dataMedium)
        }
        // Missing parts drop out, and an empty account pair becomes null, so no empty segment or
        // stray separator appears.
        val details = listOfNotNull(
            operation.day.format(DateTimeFormatter.ofPattern("d MMMM", locale)),
            listOfNotNull(account, target).joinToString(" \u2192 ").takeIf { it.isNotEmpty() },
            if (article != primary) article else null,
            if (operation.recurringID != null) stringResource(R.string.sw_finance_recurring_badge) else null
        ).joinToString(" \u00b7 ")
        Text(details, color = InUCarPalette.secondaryText, style = InUCarType.support)
        // The order button needs both a resolvable order and a handler.
        if (linkedOrder != null && onOrder != null) {
            InUCarButton(
                text = orderNumber(context, linkedOrder),
                onClick = { onOrder(linkedOrder.id) },
                style = InUCarButtonStyle.Text
            )
        }
    }
}

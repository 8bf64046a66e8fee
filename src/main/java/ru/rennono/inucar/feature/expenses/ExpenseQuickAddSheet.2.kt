/*
 * Shows the amount of a quick expense as a selectable card and, when showUnitFields is set, a row
 * of chips for volume and unit price. The caller owns both states: the expense and the active
 * entry field are read here, and picking a card or chip reports the field through onSelect. The
 * only write made here clears the typed unit price when the price chip is newly chosen.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Amount card plus, when requested, the chips for volume and unit price.
@Composable
internal fun ExpenseQuickAddFields(
    enabled: Boolean,
    volumeLabel: Int,
    showUnitFields: Boolean,
    requester: FocusRequester,
    expenseState: MutableState<QuickExpense>,
    fieldState: MutableState<EntryField>,
    onSelect: (EntryField) -> Unit,
) {
    // Delegated as var so the price chip's click can write a copy back into the caller's shared
    // state.
    var expense by expenseState
    val field by fieldState
    val amountText = ExpenseMoney.rubles(expense.kopecks)
    // The spoken text joins the amount label and the same string shown on screen through one
    // format resource.
    val amountDescription = stringResource(
        R.string.expenses_field_voice,
        stringResource(R.string.expenses_amount),
        amountText,
    )
    InUCarCard(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .clickable(enabled = enabled, role = Role.Button) { onSelect(EntryField.Amount) }
            .semantics {
                contentDescription = amountDescription
                // Marks the card as selected for accessibility only while Amount is the active
                // field, matching how the chips show selection.
                selected = field == EntryField.Amount
            }
            .testTag("inucar-expense-amount"),
    ) {
        // Clearing the inner semantics keeps screen readers from reading the texts one by one, so
        // only the card's description is announced.
        Column(
            modifier = Modifier.clearAndSetSemantics { },
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = amountText,
                color = if (expense.kopecks > 0) InUCarPalette.gold else InUCarPalette.disabledText,
                style = InUCarType.display.copy(fontFeatureSettings = "tnum"),
            )
            ExpenseQuiet(stringResource(expense.category.titleId()))
        }
    }

    if (showUnitFields) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // A missing volume gives null here, which the chip shows as a dash.
            val volumeValue = expense.volume?.let { volumeText(it, expense.grade) }
            ExpenseInputChip(
                labelId = volumeLabel,
                value = volumeValue ?: "—",
                selected = field == EntryField.Liters,
                onClick = { onSelect(EntryField.Liters) },
            )
            // Typed digits win when they parse as a Long, so "4500" gives 4500; an empty or
            // unparsable string falls back to unitKopecks, and if both are missing the chip shows
            // a dash.
            val price = expense.unitPrice.toLongOrNull() ?: expense.unitKopecks
            ExpenseInputChip(
                labelId = R.string.expenses_price,
                value = price?.let { ExpenseMoney.price(it) } ?: "—",
                selected = field == EntryField.UnitPrice,
                onClick = {
                    if (enabled && field != EntryField.UnitPrice) {
                        // This runs only when the chip is enabled and price was not already
                        // active. New input then starts from empty, and meanwhile the chip shows
                        // unitKopecks. Tapping again while price is active keeps the text.
                        expense = expense.copy(unitPrice = "")
                    }
                    onSelect(EntryField.UnitPrice)
                },
            )
        }
    }
}

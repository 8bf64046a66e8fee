/*
 * Builds the chip row of the quick-add expense sheet and handles picking a fine. Every chip reads
 * and writes one shared MutableState<QuickExpense>, replacing it with a copy that has one field
 * changed. The flags passed in decide which chips appear: grade and full-tank for fuel, a spread
 * toggle unless the spread is None, one-off for receipt categories, then recent places. Focus
 * moves between odometer and amount through focusField, and entryField tells which one is active.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage

// Выбор штрафа: запоминает его номер и, если сумма известна, подставляет её в рублях.
internal fun selectFine(
    fine: ExpenseFine,
    fineNumber: MutableState<String?>,
    entryField: MutableState<EntryField>,
    feedback: HapticFeedback,
    focusField: (EntryField) -> Unit,
    state: MutableState<QuickExpense>,
) {
    // Haptic feedback fires only when a different fine is picked while the amount field is
    // focused, so picking the same fine again stays silent.
    if (fineNumber.value != fine.number && entryField.value == EntryField.Amount) {
        selectionFeedback(feedback)
    }
    fineNumber.value = fine.number
    // A fine with no known sum only records its number; the amount and the focus are left as they
    // are. With a sum, the amount is replaced and focus moves to the amount.
    fine.rubles?.let { rubles ->
        state.value = state.value.copy(amount = rubles.toString())
        focusField(EntryField.Amount)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ExpenseQuickAddChips(
    scope: FlowRowScope,
    state: MutableState<QuickExpense>,
    estimatedOdometer: Int?,
    receiptCapture: ExpenseReceiptCapture,
    editingExpense: Boolean,
    focusField: (EntryField) -> Unit,
    entryField: MutableState<EntryField>,
    isFuel: Boolean,
    spread: ExpenseSpread,
    isReceiptCategory: Boolean,
    history: List<Expense>,
    phoneHandoffClaimed: MutableState<Boolean>,
    feedback: HapticFeedback,
) = with(scope) {
        val dateInputColors = expenseFilterChipColors()
        FilterChip(
            selected = state.value.yesterday,
            onClick = {
                selectionFeedback(feedback)
                state.value = state.value.copy(yesterday = !state.value.yesterday)
            },
            label = { Text(stringResource(R.string.expenses_yesterday)) },
            colors = dateInputColors,
        )
        // Typed digits win over the estimate. Text that does not parse, such as an empty field,
        // falls back to estimatedOdometer. With both missing, the chip shows no value.
        val odoValue = state.value.odometer.toIntOrNull() ?: estimatedOdometer
        // Одометр не введён — показывается оценка с пометкой.
        val suffix = if (state.value.odometer.isEmpty() && estimatedOdometer != null) {
            " · " + stringResource(R.string.expenses_estimate)
        } else {
            ""
        }
        ExpenseInputChip(
            R.string.expenses_enter_odometer,
            odoValue?.let { ExpenseMoney.mileage(it) + suffix },
            entryField.value == EntryField.Odometer,
        ) {
            // The tap toggles focus: from odometer it goes back to amount, and from any other
            // field it goes to odometer.
            focusField(if (entryField.value == EntryField.Odometer) EntryField.Amount else EntryField.Odometer)
        }
        // The flag passed is true only while an existing expense is being edited and the phone
        // handoff has not been claimed.
        receiptCapture.CaptureButton(editingExpense && !phoneHandoffClaimed.value)
        if (isFuel) {
            // Picking a grade writes it straight into the state, with no haptic feedback, unlike
            // the chips.
            ExpenseGradeMenu(state.value.grade, false) { state.value = state.value.copy(grade = it) }
            val fullColors = expenseFilterChipColors()
            FilterChip(
                selected = state.value.full,
                onClick = {
                    selectionFeedback(feedback)
                    state.value = state.value.copy(full = !state.value.full)
                },
                label = { Text(stringResource(R.string.expenses_full_tank)) },
                colors = fullColors,
            )
        }
        if (spread != ExpenseSpread.None) {
            // The spread name is lowercased with the app language's format locale before it goes
            // into the toggle label.
            val spreadLabel = stringResource(
                R.string.expenses_spread_toggle,
                spreadText(spread).lowercase(currentAppLanguage().formatLocale),
            )
            FilterChip(
                selected = state.value.spread == spread,
                onClick = {
                    selectionFeedback(feedback)
                    state.value = state.value.copy(
                        spread = if (state.value.spread == spread) ExpenseSpread.None else spread,
                    )
                },
                label = { Text(spreadLabel) },
                colors = expenseFilterChipColors(),
            )
        }
        if (isReceiptCategory) {
            FilterChip(
                selected = state.value.oneOff,
                onClick = {
                    selectionFeedback(feedback)
                    state.value = state.value.copy(oneOff = !state.value.oneOff)
                },
                label = { Text(stringResource(R.string.expense_cat_oneoff)) },
                colors = expenseFilterChipColors(),
            )
        }
        // Последние места для текущей категории — чипами, чтобы не набирать вручную.
        val category = state.value.category
        // The list is recomputed only when history or category changes. It reads
        // state.value.category, which equals the key captured just above.
        val places = remember(history, category) { recentPlaces(history, state.value.category) }
        places.forEach { p ->
            FilterChip(
                selected = state.value.place == p,
                onClick = {
                    selectionFeedback(feedback)
                    state.value = state.value.copy(place = p)
                },
                label = { Text(p) },
                colors = expenseFilterChipColors(),
            )
        }
}

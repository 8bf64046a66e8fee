/*
 * Builds parts of the quick-add expense sheet: the category chips, the numeric keypad, the save
 * button and the handlers they call. Every handler reads and writes one shared QuickExpense draft
 * in entry through readExpense and writeExpense. The edited field is tracked in activeField, so a
 * chip tap, a keypad press or a suggested amount all change the same draft. Saving runs from
 * SaveButton to saveExpense, which builds an Expense, looks for similar records and commits only
 * when none are found.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.time.ZoneId
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.service.ServiceHost
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing

/** Повторный выбор того же места снимает его. */
private fun onPlaceSelected(place: String, feedback: HapticFeedback, entry: MutableState<QuickExpense>) {
    selectionFeedback(feedback)
    // The draft is read once for the comparison and once for the copy; passing the same place
    // twice sets place to null, while any other place replaces the earlier one.
    writeExpense(entry, readExpense(entry).copy(place = if (readExpense(entry).place == place) null else place))
}

@Suppress("LongParameterList", "LongMethod")
@Composable
internal fun CategoryChips(
    history: List<ExpenseCategory>,
    entry: MutableState<QuickExpense>, feedback: HapticFeedback,
    promptVisible: MutableState<String?>, recentExpenses: List<Expense>,
    activeField: MutableState<EntryField>, sheetVisible: MutableState<Boolean>, scope: FlowRowScope,
) = with(scope) {
    // The chip list comes from quickCategories, given the current category and the history. Each
    // chip's selected state is checked against the draft's category on every recomposition.
    val categories = quickCategories(readExpense(entry).category, history)
    categories.forEach { category ->
        val selected = readExpense(entry).category == category
        // Keyed on the category and the state holders, so each chip keeps its own click lambda
        // across recompositions until one of these inputs changes.
        val onClick = remember(category, entry, recentExpenses, feedback, promptVisible, activeField) {
            { selectCategory(recentExpenses, entry, feedback, promptVisible, activeField, category) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(stringResource(category.titleId())) },
            leadingIcon = {
                Icon(
                    painter = painterResource(categoryIcon(category)), contentDescription = null,
                    modifier = Modifier.size(InUCarRadius.card),
                )
            },
            colors = expenseFilterChipColors(),
        )
    }
    // Resolved outside the semantics block, because stringResource is composable and cannot be
    // called inside that lambda.
    val contentDescription = stringResource(R.string.expenses_all_categories)
    // This trailing chip picks no category; a tap only sets sheetVisible to true.
    AssistChip(
        onClick = remember(sheetVisible) { { setSheetVisible(sheetVisible, true) } },
        label = { AddChipContent() },
        modifier = Modifier.semantics { this.contentDescription = contentDescription },
    )
}

@Composable
private fun AddChipContent() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) {
        // The icon uses the assist chip's default icon size and has no content description, since
        // the chip sets its own description through semantics.
        Icon(Icons.Default.Add, null, Modifier.size(AssistChipDefaults.IconSize))
        Text(text = stringResource(R.string.expenses_all_categories), modifier = Modifier)
    }
}

/** Подставляет подсказанную сумму, округлённую до рублей (не больше 9 999 999). */
internal fun onAmountRounded(kopecks: Long,
                            onFieldChange: (EntryField) -> Unit,
                            entry: MutableState<QuickExpense>, activeField: MutableState<EntryField>,
                            feedback: HapticFeedback) {
    // Liters is cleared so the suggested amount stands alone. The rounded value is capped before
    // being stored as a string, e.g. 12 000 000 becomes 9 999 999.
    writeExpense(entry, readExpense(entry).copy(
        amount = roundToRubles(kopecks).coerceAtMost(9_999_999L).toString(), liters = ""))
    // When Amount is already active, only a haptic tick plays. Otherwise the switch goes through
    // onFieldChange, and no feedback is fired here.
    if (readField(activeField) == EntryField.Amount) selectionFeedback(feedback)
    else onFieldChange(EntryField.Amount)
}

/** Цифровая клавиатура: литры ↔ сумма переключаются кнопкой там же. */
@Suppress("LongParameterList")
@Composable
internal fun KeypadContent(
    fuel: Boolean, variant: Int, enabled: Boolean,
    entry: MutableState<QuickExpense>, activeField: MutableState<EntryField>,
    onFieldChange: (EntryField) -> Unit,
) {
    // Read once for display only. The lambdas below read activeField again when called, so a press
    // edits whichever field is active at that moment, not the one captured when the lambda was
    // remembered.
    val field = readField(activeField)
    val onDigit = remember(entry, activeField) {
        { digit: Char -> writeExpense(entry, readExpense(entry).digit(readField(activeField), digit)) }
    }
    val onErase = remember(entry, activeField) {
        { writeExpense(entry, readExpense(entry).erase(readField(activeField))) }
    }
    // Liters switches to Amount and any other field to Liters, e.g. a tap while Amount is active
    // goes to Liters.
    val onToggle = remember(onFieldChange, activeField) {
        {
            onFieldChange(
                if (readField(activeField) == EntryField.Liters) EntryField.Amount else EntryField.Liters
            )
        }
    }
    // fuel and variant are passed through unchanged; ExpenseKeypad decides how they shape the
    // keys.
    ExpenseKeypad(field, fuel, variant, enabled, onDigit, onErase, onToggle)
}

@Suppress("LongParameterList")
@Composable
internal fun SaveButton(
    enabled: Boolean, hasVehicle: Boolean, zone: ZoneId, entry: MutableState<QuickExpense>,
    spread: ExpenseSpread, expenseFlag: Boolean, today: String, place: String?,
    promptVisible: MutableState<String?>, fines: List<ExpenseFine>, sources: ExpenseSources,
    host: ServiceHost, saving: MutableState<Boolean>, scope: CoroutineScope,
    repository: ExpenseRepository, feedback: HapticFeedback, onSaved: (Expense, Boolean) -> Unit,
    capture: ExpenseReceiptCapture, duplicates: MutableState<List<ExpenseDuplicate>>,
    saveError: MutableState<Boolean>,
) {
    // Every argument is forwarded to saveExpense. The button is enabled only when enabled is true,
    // the draft has more than zero kopecks and hasVehicle is true, so a zero amount keeps it
    // disabled.
    InUCarButton(
        text = stringResource(R.string.expenses_done),
        onClick = remember(zone, entry, spread, expenseFlag, today, place, promptVisible, fines, sources,
            enabled, host, saving, scope, repository, feedback, onSaved, capture) {
            {
                saveExpense(sources, capture, zone, expenseFlag, today, place, entry, spread,
                    promptVisible, fines, duplicates, enabled, host, scope, saveError, saving,
                    feedback, onSaved, repository)
            }
        },
        enabled = enabled && readExpense(entry).kopecks > 0L && hasVehicle,
        modifier = Modifier
            .padding(vertical = InUCarSpacing.s)
            .testTag("inucar-expense-save"),
    )
}

/** Сохраняет расход сразу, только если похожих записей не нашлось. */
@Suppress("LongParameterList")
internal fun saveExpense(sources: ExpenseSources, capture: ExpenseReceiptCapture, zone: ZoneId,
                        expenseFlag: Boolean, today: String, place: String?,
                        entry: MutableState<QuickExpense>, spread: ExpenseSpread,
                        promptVisible: MutableState<String?>, fines: List<ExpenseFine>,
                        duplicates: MutableState<List<ExpenseDuplicate>>, enabled: Boolean,
                        host: ServiceHost, scope: CoroutineScope, saveError: MutableState<Boolean>,
                        saving: MutableState<Boolean>, feedback: HapticFeedback,
                        onSaved: (Expense, Boolean) -> Unit, repository: ExpenseRepository) {
    // buildExpense turns the draft, together with the zone, date, place, spread, prompt state and
    // fines, into the candidate Expense.
    val result = buildExpense(zone, expenseFlag, today, place, entry, spread, promptVisible, fines)
    // The duplicate list is written to state before the check, so a non-empty result stays in
    // duplicates and nothing is saved on this call.
    writeDuplicates(duplicates, findExpenseDuplicates(result, sources))
    // Only an empty list reaches commitExpense, which also receives the receipt capture's path.
    if (readDuplicates(duplicates).isEmpty()) commitExpense(
        enabled, host, scope, saving, saveError, duplicates, feedback, onSaved, repository, result, capture.path)
}

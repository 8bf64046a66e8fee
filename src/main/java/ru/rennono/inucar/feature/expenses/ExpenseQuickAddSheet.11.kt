/*
 * Wraps reads and writes of Compose state holders used by the quick-add expense sheet, and defines
 * the dialog shown when saving an expense fails. Each setter assigns the holder's value outright.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// Small state helpers for reading and writing the sheet's remembered values.

private fun gradeMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setGradeMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Dismissing the dialog and pressing its text-style acknowledge button both call onClose. The
 * caller therefore decides when to stop showing it; the dialog keeps no visibility state of its
 * own.
 */
@Composable
fun ExpenseSaveFailure(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            InUCarButton(
                text = stringResource(R.string.expenses_w4_acknowledge),
                onClick = onClose,
                style = InUCarButtonStyle.Text,
            )
        },
        title = { Text(stringResource(R.string.expenses_w4_save_failed_title)) },
        text = { Text(stringResource(R.string.expenses_w4_save_failed_message)) },
    )
}

/**
 * Replaces the whole QuickExpense rather than changing single fields, so callers must pass a
 * complete updated value.
 */
private fun setQuickExpense(state: MutableState<QuickExpense>, expense: QuickExpense) {
    state.value = expense
}

private fun setEntryField(state: MutableState<EntryField>, field: EntryField) {
    state.value = field
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Swaps in the entire duplicate list; passing an empty list clears it.
 */
private fun setDuplicates(
    state: MutableState<List<ExpenseDuplicate>>,
    duplicates: List<ExpenseDuplicate>,
) {
    state.value = duplicates
}

private fun readFlag(state: State<Boolean>): Boolean = state.value

/**
 * Returns the callback held at the moment of reading, so an invocation uses the latest lambda
 * stored in the state.
 */
private fun readOnChange(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

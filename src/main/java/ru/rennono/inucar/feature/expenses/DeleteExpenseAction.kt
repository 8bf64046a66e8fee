package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState

/**
 * The row delete handler: marks this entry as the one pending deletion by
 * setting the delete id.
 */
private class DeleteExpenseAction(
    private val expense: Expense,
    private val deleteId: MutableState<String>,
) : () -> Unit {

    /** Mark this entry as pending deletion. */
    override fun invoke() {
        // This only marks the entry and deletes nothing itself. A later tap replaces the mark.
        deleteId.value = expense.id
    }
}

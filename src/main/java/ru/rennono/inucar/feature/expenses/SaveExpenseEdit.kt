/*
 * Applies an edited expense through the repository, merging it with the stored copy, and reports
 * back through callbacks.
 */
package ru.rennono.inucar.feature.expenses

import java.util.concurrent.CancellationException

/** Сохраняет полную правку расхода, сохраняя только реальное изменение полей. */
internal suspend fun saveExpenseEdit(
    repo: ExpenseRepository,
    expense: Expense,
    onBack: () -> Unit,
    original: Expense,
    form: Expense,
    failed: (Boolean) -> Unit,
    saving: (Boolean) -> Unit,
) {
    try {
        repo.edit(expense.id) { current ->
            mergeExpenseEdit(original, form, current)
        }
        onBack()
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a save failure.
        throw cancelled
    } catch (e: Exception) {
        failed(true)
    } finally {
        // Runs on success, failure and cancellation.
        saving(false)
    }
}

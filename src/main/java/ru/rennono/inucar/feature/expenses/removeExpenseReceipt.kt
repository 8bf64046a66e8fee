/*
 * Removes an expense's receipt through the repository while the host is current, and sets
 * removalFailed on any ordinary exception.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.feature.service.ServiceHost

private suspend fun removeExpenseReceipt(
    host: ServiceHost,
    repository: ExpenseRepository,
    expense: Expense,
    removalFailed: MutableState<Boolean>,
) {
    try {
        if (!host.isCurrent()) {
            return
        }
        repository.removeReceipt(expense.id, expense.photo, expense.photoSha)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        removalFailed.value = true
    }
}

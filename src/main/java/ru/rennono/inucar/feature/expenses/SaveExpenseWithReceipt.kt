package ru.rennono.inucar.feature.expenses

import ru.rennono.inucar.feature.service.ServiceHost

/**
 * Saves the expense first, then uploads the receipt if there is one.
 * Returns false without uploading when the save fails. Both calls are
 * given [ServiceHost.isCurrent] of [host].
 */
internal suspend fun saveExpenseWithReceipt(
    repo: ExpenseRepository,
    expense: Expense,
    host: ServiceHost,
    receiptPath: String?,
): Boolean {
    // isCurrent is read again for each call and may differ between them.
    val saved = repo.saveExpense(expense, isCurrent = host.isCurrent)
    if (!saved) return false
    if (receiptPath != null) {
        // Returns true once saved, whatever the upload does.
        repo.uploadReceipt(expense.id, receiptPath, isCurrent = host.isCurrent)
    }
    return true
}

/*
 * Groups one day's expenses, and total sums their amounts.
 */
package ru.rennono.inucar.feature.expenses

import java.time.LocalDate

/** Expenses of one day. */
data class ExpenseDay(val day: LocalDate, val entries: List<Expense>) {
    val total: Long get() = entries.sumOf { it.amount }
}

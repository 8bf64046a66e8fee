/*
 * Holds one month's ownership figures; only categories, cash service and detailing, and
 * depreciation enter the derived sums.
 */
package ru.rennono.inucar.feature.expenses.ownership

import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.MonthCash

data class OwnershipAmounts(
    val cash: MonthCash,
    val categories: Map<ExpenseCategory, Long>,
    val averageBase: Long,
    val fixed: Long,
    val depreciation: Long?,
    val distance: Int?
) {
    val accrued: Long = categories.values.sum() + cash.service + cash.detailing
    /**
     * A null depreciation counts as zero, so accrued 500 with no depreciation gives total 500.
     */
    val total: Long = accrued + (depreciation ?: 0L)
}

package ru.rennono.inucar.feature.expenses.ownership

import ru.rennono.inucar.feature.expenses.MonthCash

/**
 * Отчёт по владению авто: суммы за окно и за всё время, ставка, остаток дней
 * и километров, состояние амортизации.
 */
data class OwnershipReport(
    val amounts: OwnershipAmounts?,
    val lifetime: OwnershipAmounts?,
    val rate: Long?,
    val daysLeft: Int?,
    val kilometersLeft: Int?,
    val state: DepreciationState,
) {
    /** «Уже заплатил» — итог наличных трат окна. */
    val paid: Long get() = amounts?.cash?.total ?: 0L
    /**
     * Without lifetime amounts, this is zero rather than null, the same as paid.
     */
    val lifetimeTotal: Long get() = lifetime?.total ?: 0L
}

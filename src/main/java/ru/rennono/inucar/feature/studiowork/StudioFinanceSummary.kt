/*
 * Holds revenue and expenses and derives profit and an optional margin.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioFinanceSummary(
    val revenue: Long,
    val expenses: Long,
) {
    val profit: Long get() = revenue - expenses
    val margin: Int? get() = studioPercent(profit, revenue)
}

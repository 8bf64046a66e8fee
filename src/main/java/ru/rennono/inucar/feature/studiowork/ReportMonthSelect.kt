/*
 * Month click handler that calls onSelect only when month differs from selected, so tapping the
 * active month again does nothing.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.YearMonth

internal class ReportMonthSelect(
    private val month: YearMonth,
    private val selected: YearMonth,
    private val onSelect: (YearMonth) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (month != selected) {
            onSelect(month)
        }
    }
}

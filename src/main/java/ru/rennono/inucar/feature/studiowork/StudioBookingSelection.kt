/*
 * Holds the selected day and the displayed month; month shifts leave the day unchanged, while week
 * shifts move the day and reset the month to match it.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate
import java.time.YearMonth

data class StudioBookingSelection(
    val day: LocalDate,
    val month: YearMonth,
) {
    fun shiftMonth(offset: Long): StudioBookingSelection = copy(month = month.plusMonths(offset))

    fun shiftWeek(offset: Long): StudioBookingSelection {
        val nextDay = day.plusWeeks(offset)
        return copy(day = nextDay, month = YearMonth.from(nextDay))
    }
}

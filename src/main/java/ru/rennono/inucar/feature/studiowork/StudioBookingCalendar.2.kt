/*
 * Lays out a Monday-first month grid padded with nulls, counts days that have events, and grades a
 * count against a peak into heat levels 0 to 3.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate
import java.time.YearMonth

internal fun studioMonthCells(month: YearMonth): List<LocalDate?> {
    val firstDay = month.atDay(1)
    val leadingBlanks = (firstDay.dayOfWeek.value - 1)
    // Rounds up to whole weeks, e.g. 31 days starting on a Wednesday gives 2 blanks and
    // (31+2+6)/7=5 rows, so 35 cells.
    val totalCells = ((month.lengthOfMonth() + leadingBlanks + 6) / 7) * 7
    return List(totalCells) { index ->
        val dayNumber = index - leadingBlanks + 1
        if (dayNumber in 1..month.lengthOfMonth()) month.atDay(dayNumber) else null
    }
}

internal fun studioOccupiedDays(week: List<StudioBookingDay>): Int {
    return week.count { it.events.isNotEmpty() }
}

internal fun studioCalendarHeat(count: Int, peak: Int): Int =
    when {
        count <= 0 || peak <= 0 -> 0
        // Long arithmetic avoids Int overflow; up to a third of peak is level 1, up to two thirds
        // level 2.
        count * 3L <= peak -> 1
        count * 3L <= peak * 2L -> 2
        else -> 3
    }

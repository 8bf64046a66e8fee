/*
 * One month of home history: its summed order rubles and finance summary.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.YearMonth

data class StudioHomeMonthPoint(
    val month: YearMonth,
    val orderRubles: Long,
    val finances: StudioFinanceSummary,
)

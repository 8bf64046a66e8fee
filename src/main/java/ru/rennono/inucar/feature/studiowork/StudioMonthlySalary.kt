/*
 * Holds a monthly salary: a ruble amount paid on a day of the month from startMonth, with optional
 * skipped months and end month, each stored as text by StudioMonthSerializer.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.YearMonth
import kotlinx.serialization.Serializable

@Serializable
data class StudioMonthlySalary(
    val rubles: Long,
    val dayOfMonth: Int,
    @Serializable(with = StudioMonthSerializer::class) val startMonth: YearMonth,
    val skippedMonths: List<@Serializable(with = StudioMonthSerializer::class) YearMonth> = emptyList(),
    @Serializable(with = StudioMonthSerializer::class) val endMonth: YearMonth? = null,
)

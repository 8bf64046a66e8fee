package ru.rennono.inucar.feature.studiowork

import java.time.YearMonth
import kotlinx.serialization.Serializable

/** A monthly expense posted on [dayOfMonth] from [startMonth] on, unless paused or skipped. */
@Serializable
data class StudioRecurringExpense(
    val id: String,
    val name: String,
    val amountRubles: Long,
    val dayOfMonth: Int,
    val articleID: String,
    val accountID: String,
    val isPaused: Boolean = false,
    @Serializable(with = StudioMonthSerializer::class)
    val startMonth: YearMonth,
    val skippedMonths: List<@Serializable(with = StudioMonthSerializer::class) YearMonth> = emptyList(),
)

package ru.rennono.inucar.feature.expenses

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

enum class ExpensePeriod {
    Year,
    Month,
    All;

    /**
     * Окно «всё время» начинается с первого расхода; без расходов окна нет.
     * Верхняя граница окна — конец дня `today`.
     */
    fun window(
        today: LocalDate,
        zone: ZoneId,
        first: Instant?,
    ): ExpenseWindow? {
        // This is the start of tomorrow in the zone, so all of today falls inside the window.
        val endExclusive = today.plusDays(1).atStartOfDay(zone).toInstant()
        // A first expense dated after today counts as today, so the start never passes the end.
        val earliest = first?.atZone(zone)?.toLocalDate()?.coerceAtMost(today)
        return when (this) {
            // История короче 90 дней начинается с первого дня; иначе окно —
            // последние 12 месяцев.
            Year -> {
                val start = when {
                    // For today the 15th, the window opens on the 16th, twelve months back.
                    earliest == null -> today.plusDays(1).minusMonths(12)
                    ChronoUnit.DAYS.between(earliest, today) < 90 -> earliest
                    else -> today.plusDays(1).minusMonths(12)
                }
                ExpenseWindow(start.atStartOfDay(zone).toInstant(), endExclusive)
            }
            Month -> month(YearMonth.from(today), zone)
            All -> earliest?.atStartOfDay(zone)?.toInstant()?.let {
                ExpenseWindow(it, endExclusive)
            }
        }
    }

    companion object {
        fun month(month: YearMonth, zone: ZoneId): ExpenseWindow = ExpenseWindow(
            month.atDay(1).atStartOfDay(zone).toInstant(),
            month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant(),
        )
    }
}

/** Группировка расходов по дням в заданной зоне, от новых к старым. */
fun groupExpenses(entries: List<Expense>, zone: ZoneId): List<ExpenseDay> {
    // groupBy keeps first-seen key order, so days and the records within them stay newest first.
    val ordered = entries.sortedWith(expenseOrder.reversed())
    return ordered.groupBy { it.spentAt.atZone(zone).toLocalDate() }
        .map { (day, records) -> ExpenseDay(day, records) }
}

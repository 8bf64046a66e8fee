package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/** Обновляет текущую дату и часовой пояс каждые 15 секунд. */
internal suspend fun ProduceStateScope<Pair<LocalDate, ZoneId>>.expenseCalendarRefresh() {
    // Runs until the producer is cancelled; the first value is set before waiting.
    while (true) {
        value = expenseCalendarRead()
        delay(15_000L)
    }
}

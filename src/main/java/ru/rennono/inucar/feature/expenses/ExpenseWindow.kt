package ru.rennono.inucar.feature.expenses

import java.time.Instant

/** A span of time from [start] up to, not including, [end]. */
data class ExpenseWindow(val start: Instant, val end: Instant) {
    operator fun contains(instant: Instant): Boolean = instant >= start && instant < end
}

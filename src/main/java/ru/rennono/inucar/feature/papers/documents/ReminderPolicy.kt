package ru.rennono.inucar.feature.papers.documents

import java.time.LocalDate

/** End date and insurer of a policy used for reminders. */
data class ReminderPolicy(
    val end: LocalDate,
    val insurer: String?,
)

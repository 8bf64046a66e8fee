/*
 * Text variants for a reminder: policyReminderCopy picks Details, Tomorrow for lead 1, or InDays
 * otherwise.
 */
package ru.rennono.inucar.feature.papers.documents

import java.time.LocalDate

internal sealed interface ReminderCopy {
    data object Tomorrow : ReminderCopy
    data class InDays(val days: Int) : ReminderCopy
    data class Details(val date: LocalDate, val insurer: String?) :
        ReminderCopy
}

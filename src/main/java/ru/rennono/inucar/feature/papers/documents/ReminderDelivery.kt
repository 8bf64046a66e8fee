/*
 * Outcomes of reminderDelivery: wait for the time, post now, or skip.
 */
package ru.rennono.inucar.feature.papers.documents

internal enum class ReminderDelivery {
    WAIT,
    POST,
    SKIP
}

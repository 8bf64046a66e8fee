package ru.rennono.inucar.feature.notifications

/**
 * The local reminder kinds and the days before the due date on which each one fires. The ordinal
 * is part of the notification id (`ordinal * 100 + lead`), so the order is fixed.
 */
enum class ReminderKind(val leads: List<Int>) {
    Policy(listOf(30, 7, 1)),
    Service(listOf(30, 7, 0)),
    Detailing(listOf(30, 7, 0)),
}

/*
 * Pairs a reminder selection with its list of reminder windows.
 */
package ru.rennono.inucar.feature.notifications

data class ReminderPlan(val selection: ReminderSelection, val windows: List<ReminderWindow>)

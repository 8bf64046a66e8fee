/*
 * Keeps reminder touches in separate service and detailing lists, both empty by default.
 */
package ru.rennono.inucar.feature.service

data class ReminderUiState(
    val service: List<ReminderTouch> = emptyList(),
    val detailing: List<ReminderTouch> = emptyList(),
)

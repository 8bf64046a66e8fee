/*
 * Immutable data for one service reminder; every field except touch is optional.
 */
package ru.rennono.inucar.feature.service

internal data class ServiceReminder(
    val touch: ReminderTouch,
    val detailKind: DetailKind? = null,
    val remainingKm: Long? = null,
    val staleMileage: Boolean = false,
    val recordId: String? = null,
)

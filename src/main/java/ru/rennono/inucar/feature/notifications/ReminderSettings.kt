/*
 * Holds the per-category reminder switches and decides for each reminder kind whether it may fire.
 */
package ru.rennono.inucar.feature.notifications

data class ReminderSettings(
    val documents: Boolean,
    val policy: Boolean,
    val service: Boolean,
    val details: Boolean,
    val detailing: Boolean,
) {
    fun enabled(kind: ReminderKind): Boolean = when (kind) {
        // Policy and Service reminders also need the documents switch to be on.
        ReminderKind.Policy -> documents && policy
        ReminderKind.Service -> documents && service
        ReminderKind.Detailing -> detailing
    }
}

/*
 * Carries one scheduled reminder's kind, firing instant and due date; the optional fields default
 * to null, and staleMileage defaults to false.
 */
package ru.rennono.inucar.feature.notifications

import java.time.Instant
import java.time.LocalDate

data class ReminderWindow(
    val kind: ReminderKind,
    val lead: Int,
    val fire: Instant,
    val due: LocalDate,
    val insurer: String? = null,
    val mileage: Int? = null,
    val staleMileage: Boolean = false,
    val coverage: CoverageKind? = null,
    val recordId: String? = null,
)

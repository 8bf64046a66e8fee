/*
 * Carries a service due date, an optional daily kilometre rate and a stale-mileage flag.
 */
package ru.rennono.inucar.feature.notifications

import java.time.LocalDate

data class ServiceDeadline(
    val date: LocalDate,
    val kmPerDay: Double?,
    val staleMileage: Boolean
)

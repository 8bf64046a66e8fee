/*
 * Per-vehicle service settings: 15,000 km and 12-month interval defaults, an exact flag, and
 * optional exact km and date.
 */
package ru.rennono.inucar.feature.expenses

import java.time.Instant

data class ExpenseServicePlan(
    val vehicleId: String?,
    val exact: Boolean = false,
    val intervalKm: Int = 15_000,
    val intervalMonths: Int = 12,
    val exactKm: Int? = null,
    val exactDate: Instant? = null,
)

/*
 * Gathers one set of expense inputs (service and detailing payments, mileage points, policy end
 * and service plans). withPolicyFor narrows the policy end to one vehicle, and cash sums one
 * vehicle's spending inside a window into a MonthCash.
 */
package ru.rennono.inucar.feature.expenses

import java.time.Instant

data class ExpenseSources(
    val service: List<ExpensePayment>,
    val detailing: List<ExpensePayment>,
    val points: List<Pair<String?, ExpenseMileagePoint>>,
    val policyEnd: Instant?,
    val policyVehicleId: String? = null,
    val servicePlans: List<ExpenseServicePlan> = emptyList(),
) {
    // Keeps the policy end only for its own vehicle; without a policy vehicle the latest one is assumed.
    fun withPolicyFor(vehicleId: String?, latestId: String?): ExpenseSources = copy(
        policyEnd = if (policyVehicleId?.equals(vehicleId, true) ?: vehicleId.equals(latestId, true)) policyEnd else null,
    )

    fun cash(entries: List<Expense>, vehicleId: String?, window: ExpenseWindow): MonthCash {
        // Vehicle ids compare ignoring case, so a null vehicleId matches only entries whose
        // vehicleId is also null.
        val total = entries.filter { item -> item.vehicleId.equals(vehicleId, true) && window.contains(item.spentAt) }.sumOf { it.amount }
        // A payment with a null date never counts, because the null-safe let gives null, and null
        // is not equal to true.
        val service = service.forVehicle(vehicleId).filter { payment -> payment.date?.let(window::contains) == true }.sumOf { it.amount }
        val detailing = detailing.forVehicle(vehicleId).filter { payment -> payment.date?.let(window::contains) == true }.sumOf { it.amount }
        return MonthCash(total, service, detailing)
    }
}

/*
 * Orders expenses, filters them by vehicle with a case-insensitive id match (newest first),
 * range-checks numbers and trims text.
 */
package ru.rennono.inucar.feature.expenses

/**
 * A missing odometer sorts as -1, so it comes before any reading at the same spentAt.
 */
val expenseOrder = compareBy<Expense>({ it.spentAt }, { it.odometer ?: -1 }, { it.id })

fun List<Expense>.forVehicle(id: String?) =
    filter { it.vehicleId.equals(id, true) }.sortedWith(expenseOrder.reversed())

/**
 * Negative values clamp to 0, and 2,000,000 or more gives null.
 */
fun validOdometer(value: Int?) = value?.coerceAtLeast(0)?.takeIf { it < 2_000_000 }

fun validLiters(value: Double?) = value?.takeIf { it.isFinite() && it > 0.0 && it < 1000.0 }

fun String.cleanedExpenseText(max: Int): String {
    val t = trim().replace(Regex("[\\p{Z}\\s]+"), " ")
    // The cut counts code points, so a surrogate pair is never split.
    val end = t.offsetByCodePoints(0, t.codePointCount(0, t.length).coerceAtMost(max))
    return t.substring(0, end)
}

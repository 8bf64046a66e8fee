/*
 * One ownership payment with its kind, amount and optional due instant.
 */
package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant

data class OwnershipBill(
    val kind: OwnershipBillKind,
    val due: Instant?,
    val amount: Long
)

/*
 * Holds coverage results: a share, counts and insurance and tax flags.
 */
package ru.rennono.inucar.feature.expenses.ownership

data class OwnershipCoverage(
    val share: Double,
    val missing: Int,
    val records: Int,
    val insurance: Boolean,
    val tax: Boolean,
)

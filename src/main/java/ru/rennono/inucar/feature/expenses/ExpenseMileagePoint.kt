package ru.rennono.inucar.feature.expenses

import java.time.Instant

/**
 * Pairs an Instant with the mileage read at that time.
 */
data class ExpenseMileagePoint(val date: Instant, val mileage: Int)

package ru.rennono.inucar.feature.expenses

/**
 * Holds one fuel fill: optional liters, a full-tank flag and an optional grade.
 */
data class ExpenseFuel(val liters: Double?, val full: Boolean, val grade: FuelGrade?)

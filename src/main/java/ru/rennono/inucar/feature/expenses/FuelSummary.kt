/*
 * Result of fuelSummary: all legs, the main grade and its average, both null without normal legs.
 */
package ru.rennono.inucar.feature.expenses

data class FuelSummary(val legs: List<FuelLeg>, val grade: FuelGrade?, val average: Double?)

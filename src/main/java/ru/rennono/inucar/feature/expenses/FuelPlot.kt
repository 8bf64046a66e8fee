/*
 * Holds legs, a list of y values and an optional average y.
 */
package ru.rennono.inucar.feature.expenses

data class FuelPlot(
    val legs: List<FuelLeg>,
    val y: List<Double>,
    val averageY: Double?,
)

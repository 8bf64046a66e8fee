/*
 * Holds one recommendation: a category, a target string, and integer title and detail values.
 */
package ru.rennono.inucar.feature.tryon

internal data class TryOnVehicleRecommendation(
    val category: VehicleRecommendationCategory,
    val target: String,
    val title: Int,
    val detail: Int,
)

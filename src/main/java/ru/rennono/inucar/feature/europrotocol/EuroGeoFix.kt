/*
 * One location fix: the at value, accuracy, latitude and longitude.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroGeoFix(
    val at: Long,
    val accuracy: Float,
    val latitude: Double,
    val longitude: Double,
)

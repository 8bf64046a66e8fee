/*
 * Holds one vehicle as immutable data: its id, an update time kept as text, and its VehicleInfo.
 */
package ru.rennono.inucar.data

data class Vehicle(
    val id: String,
    val updatedAt: String,
    val info: VehicleInfo,
)

/*
 * Pairs a registration number with a vehicle id that may be null.
 */
package ru.rennono.inucar.data

data class VehicleRegistration(
    val number: String,
    val vehicleId: String?,
)

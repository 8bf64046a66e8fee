/*
 * Optional vehicle id, required incident id and a Long, compared by value.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroImportTarget(
    val vehicleId: String?,
    val incidentId: String,
    val foreground: Long,
)

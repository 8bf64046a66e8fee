/*
 * Serializable vehicle make, model and year, each optional and null by default.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class CheckVehicleDetails(
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
)

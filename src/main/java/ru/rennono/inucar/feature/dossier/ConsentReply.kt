/*
 * Serializable wrapper holding a VehicleCheckConsent that may be null.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
internal data class ConsentReply(
    val consent: VehicleCheckConsent?,
)

/*
 * Holds a serializable record of which consent version was accepted and when.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VehicleCheckConsent(
    @SerialName("consent_version") val version: String,
    @SerialName("accepted_at") val acceptedAt: String,
) {
    /**
     * True only when the accepted version exactly equals VEHICLE_CHECK_CONSENT_VERSION; any other
     * version fails.
     */
    val isCurrent: Boolean get() = version == VEHICLE_CHECK_CONSENT_VERSION
}

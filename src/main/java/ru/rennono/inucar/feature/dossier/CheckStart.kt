/*
 * Serializable payload of target, purpose, spend flag and consent version, which serializes as
 * consent_version; vehicle details default to null.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckStart(
    val target: CheckTarget,
    val purpose: CheckPurpose,
    val spendTryons: Boolean,
    @SerialName("consent_version") val consentVersion: String,
    val vehicle: CheckVehicleDetails? = null
)

/*
 * Serializable VIN with its check result and an optional latest snapshot, null by default.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationCheckAttachment(
    val vin: String,
    val result: RegistrationCheckResult,
    val latestSnapshot: RegistrationCheckResult? = null,
)

/*
 * Serializable payload whose version string is written under the serial name consent_version.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConsentUpdate(
    @SerialName("consent_version") val version: String,
)

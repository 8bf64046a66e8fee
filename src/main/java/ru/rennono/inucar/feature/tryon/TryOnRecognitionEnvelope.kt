/*
 * Serializable wrapper whose only property, report, holds a TryOnVehicleReport when decoded or
 * encoded.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
internal data class TryOnRecognitionEnvelope(
    val report: TryOnVehicleReport,
)

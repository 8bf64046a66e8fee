/*
 * Serializable request pairing a Base64 image with its vehicle source and recognition consent
 * flag.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnRecognitionRequest(
    val source: TryOnVehicleSource,
    val recognitionConsent: Boolean,
    val imageBase64: String,
)

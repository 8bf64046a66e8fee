/*
 * Carries studio, contact and tariff fields as one value that kotlinx.serialization can encode and
 * decode.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

/**
 * StudioTariff must itself be serializable for the generated serializer to compile.
 */
@Serializable
data class StudioTrialPayload(
    val studioName: String,
    val city: String,
    val name: String,
    val phone: String,
    val telegram: String,
    val email: String,
    val tariff: StudioTariff,
    val comment: String,
    val website: String
)

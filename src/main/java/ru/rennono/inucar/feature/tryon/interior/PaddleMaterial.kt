/*
 * Serializable paddle material choices, each stored under its SerialName string rather than its
 * constant name.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaddleMaterial {
    @SerialName("carbon")    Carbon,
    @SerialName("carbonRed") CarbonRed,
    @SerialName("forged")    Forged,
}

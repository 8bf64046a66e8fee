/*
 * Serializable rim material options; each constant serializes under its SerialName, such as
 * forgedCarbon.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RimMaterial {
    @SerialName("carbon")       Carbon,
    @SerialName("forgedCarbon") ForgedCarbon,
}

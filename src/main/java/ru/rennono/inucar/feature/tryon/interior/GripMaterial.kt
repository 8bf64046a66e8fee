/*
 * Declares the three grip materials as a serializable enum whose stored names are the lowercase
 * strings given by SerialName.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Grip materials with their serialized names. */
@Serializable
enum class GripMaterial {
    @SerialName("smooth")
    Smooth,

    @SerialName("perforated")
    Perforated,

    @SerialName("alcantara")
    Alcantara
}

/*
 * Records where a try-on vehicle came from; SerialName sets the lowercase names used when
 * serialized.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TryOnVehicleSource {
    @SerialName("photo_library") Library,
    @SerialName("camera") Camera,
    @SerialName("garage") Garage
}

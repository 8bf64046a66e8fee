/*
 * Recognition input sources, serialized by constant name unless a serial name overrides it.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StudioRecognitionSource {
    /**
     * Encoded as photo_library rather than library.
     */
    @SerialName("photo_library")
    library,

    camera,
}

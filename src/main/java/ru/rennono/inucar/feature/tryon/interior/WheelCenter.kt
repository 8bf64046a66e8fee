package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Центр руля - оставить оригинальный или стилизовать.
@Serializable
enum class WheelCenter {
    /**
     * Only these two strings decode; any other value fails deserialization.
     */
    @SerialName("keepOriginal")
    KeepOriginal,

    @SerialName("stylize")
    Stylize
}

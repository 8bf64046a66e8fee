/*
 * Holds the wheel shape choice, serialized under the names closed, flatBottom and openTop rather
 * than the constant names.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Форма руля.
@Serializable
enum class WheelShape {
    @SerialName("closed")
    Closed,

    @SerialName("flatBottom")
    FlatBottom,

    @SerialName("openTop")
    OpenTop
}

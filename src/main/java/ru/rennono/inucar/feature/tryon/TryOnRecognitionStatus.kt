/*
 * Lists the recognition outcomes, which kotlinx.serialization reads and writes under the
 * snake_case SerialName strings rather than the Kotlin constant names.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TryOnRecognitionStatus {
    @SerialName("needs_confirmation")
    NeedsConfirmation,

    @SerialName("needs_correction")
    NeedsCorrection,

    @SerialName("not_vehicle")
    NotVehicle,

    @SerialName("unavailable")
    Unavailable,
}

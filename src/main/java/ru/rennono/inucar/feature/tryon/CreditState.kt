/*
 * Serializable credit states; SerialName fixes the lowercase strings used in encoded data, apart
 * from the Kotlin names.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CreditState {
    @SerialName("reserved")
    Reserved,
    @SerialName("captured")
    Captured,
    @SerialName("refunded")
    Refunded,
}

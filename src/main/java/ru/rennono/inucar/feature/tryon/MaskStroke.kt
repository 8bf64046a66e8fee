/*
 * Serializable polyline of MarkPoints sharing one width for the whole stroke, plus a protected
 * flag serialized under the key "protected".
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MaskStroke(
    val points: List<MarkPoint>,
    val width: Float,
    @SerialName("protected") val protected: Boolean,
)

/*
 * Serializable ellipse around a MarkPoint center with separate horizontal and vertical radii and a
 * protected flag stored under the key "protected".
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MaskEllipse(
    val center: MarkPoint,
    val xRadius: Float,
    val yRadius: Float,
    @SerialName("protected") val protected: Boolean,
)

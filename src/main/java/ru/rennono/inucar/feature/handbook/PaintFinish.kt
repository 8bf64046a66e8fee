/*
 * Paint finish kinds; the lowercase constant names double as serialized values.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
enum class PaintFinish {
    solid,
    metallic,
    pearl,
    matte,
    unknown
}

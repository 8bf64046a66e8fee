/*
 * Describes an overlay colour as a hex string with an opacity.
 */
package ru.rennono.inucar.feature.tryon

data class LightOverlay(
    val hex: String,
    val opacity: Float,
)

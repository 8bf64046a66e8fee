/*
 * Describes a scene's frame size with an optional vehicle count and body style.
 */
package ru.rennono.inucar.feature.tryon

data class LocalVehicleScene(
    val width: Int,
    val height: Int,
    val vehicleCount: Int? = null,
    val bodyStyle: TryOnBodyStyle = TryOnBodyStyle.Unknown,
)

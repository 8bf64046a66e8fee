/*
 * Places content in a showroom zone using separate horizontal and vertical alignment values.
 */
package ru.rennono.inucar.feature.tryon.interior

internal data class ShowroomAnchor(
    val zone: InteriorShowroomZone,
    val horizontalAlignment: Float,
    val verticalAlignment: Float,
)

/*
 * Pairs two graphics layers with mutable layout coordinates, which stay null until some caller
 * assigns them.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates

internal class ShowroomBackdrop(
    val source: GraphicsLayer,
    val blurred: GraphicsLayer,
) {
    var coordinates: LayoutCoordinates? = null
}

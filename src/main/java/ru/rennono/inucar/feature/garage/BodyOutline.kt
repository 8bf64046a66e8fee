package ru.rennono.inucar.feature.garage

/**
 * Силуэт кузова сбоку: линия порога, радиус колёс, передняя точка,
 * верхний контур и стёкла.
 */
data class BodyOutline(
    val sillY: Float,
    val wheelRadius: Float,
    val nose: BodyPoint,
    val top: List<OutlineSegment>,
    val glass: List<List<BodyPoint>>,
)

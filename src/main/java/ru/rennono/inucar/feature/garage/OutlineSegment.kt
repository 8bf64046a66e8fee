/*
 * One outline step that ends at a BodyPoint, with an optional control point that defaults to null.
 */
package ru.rennono.inucar.feature.garage

data class OutlineSegment(
    val end: BodyPoint,
    val control: BodyPoint? = null,
)

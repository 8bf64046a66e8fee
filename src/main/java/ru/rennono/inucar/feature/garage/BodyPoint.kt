package ru.rennono.inucar.feature.garage

/** A point of a body outline, in the outline's 1000-wide drawing units. */
data class BodyPoint(val x: Int, val y: Int)

package ru.rennono.inucar.feature.handbook

/**
 * What the paint surfaces need to know about the car in front of them: the
 * selection's identity and the matching scheme's brand.
 */
data class PaintVehicle(val id: String, val make: String)

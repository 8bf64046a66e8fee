/*
 * Lists four wheel parts and, unlike the shape and stitch enums, is not serializable.
 */
package ru.rennono.inucar.feature.tryon.interior

// Часть руля
enum class WheelPart {
    Rim, Grip, Marker, Thread
}

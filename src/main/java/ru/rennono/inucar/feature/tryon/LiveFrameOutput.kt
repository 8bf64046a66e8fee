/*
 * Whether a live frame is shown raw or with the overlay.
 */
package ru.rennono.inucar.feature.tryon

enum class LiveFrameOutput { Raw, Overlay }

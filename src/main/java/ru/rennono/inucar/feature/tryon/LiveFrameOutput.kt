package ru.rennono.inucar.feature.tryon

/**
 * Overlay is chosen only when the overlay matches and no off reason applies.
 */
internal enum class LiveFrameOutput { Raw, Overlay }

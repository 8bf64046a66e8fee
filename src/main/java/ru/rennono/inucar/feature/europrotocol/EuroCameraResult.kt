/*
 * Outcome of a camera capture: an image captured, cancelled, or no image.
 */
package ru.rennono.inucar.feature.europrotocol

internal enum class EuroCameraResult { Captured, Cancelled, MissingImage }

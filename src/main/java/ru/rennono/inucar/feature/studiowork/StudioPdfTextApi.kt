/*
 * Three constants naming which PDF text API applies; no behavior is attached to them.
 */
package ru.rennono.inucar.feature.studiowork

internal enum class StudioPdfTextApi {
    Unavailable,
    Extension,
    Android15
}

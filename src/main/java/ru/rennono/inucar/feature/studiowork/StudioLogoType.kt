package ru.rennono.inucar.feature.studiowork

/**
 * mime and extension can differ: jpeg maps to the "jpg" extension, not "jpeg".
 */
internal enum class StudioLogoType(val mime: String, val extension: String) {
    png("image/png", "png"),
    jpeg("image/jpeg", "jpg"),
}

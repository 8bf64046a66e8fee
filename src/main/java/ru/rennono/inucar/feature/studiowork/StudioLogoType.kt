/*
 * Pairs each logo format with its MIME type and file extension; jpeg maps to the jpg extension.
 */
package ru.rennono.inucar.feature.studiowork

enum class StudioLogoType(val mime: String, val extension: String) {
    png("image/png", "png"),
    jpeg("image/jpeg", "jpg"),
}

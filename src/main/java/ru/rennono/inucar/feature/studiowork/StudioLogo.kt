/*
 * Holds a logo's raw image bytes together with its StudioLogoType.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioLogo(
    val bytes: ByteArray,
    val type: StudioLogoType,
)

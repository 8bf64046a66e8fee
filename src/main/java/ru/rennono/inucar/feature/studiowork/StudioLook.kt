/*
 * Serializable record that links an id and a car ID to an image file name; createdAt is encoded
 * through StudioInstantSerializer rather than a default Instant encoder.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant

import kotlinx.serialization.Serializable

@Serializable
data class StudioLook(
    val id: String,
    val carID: String,
    @Serializable(with = StudioInstantSerializer::class) val createdAt: Instant,
    val imageFileName: String,
)

/*
 * Serializable car record whose creation instant goes through a custom serializer, with display
 * strings derived from brand, model and plate.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class StudioCar(
    val id: String,
    val clientID: String,
    @Serializable(with = StudioInstantSerializer::class)
    val createdAt: Instant,
    val brand: String,
    val model: String,
    val year: Int? = null,
    val plate: String? = null,
    val vin: String,
    val mileageKm: Long? = null,
    val color: String,
    val photoFileName: String? = null,
) {
    /**
     * Brand and model are trimmed and empty parts dropped, so " Lada " with a blank model gives
     * "Lada".
     */
    val title: String
        get() = listOf(brand.trim(), model.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * An empty title and a blank plate are skipped before joining, so when both are missing the
     * result is an empty string.
     */
    val summary: String
        get() = listOfNotNull(
            title.ifEmpty { null },
            plate?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
}

package ru.rennono.inucar.feature.studios

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * A studio as returned by the public studios payload.
 *
 * `public_id` is validated in [init], so both direct construction and
 * deserialization reject a malformed id.
 */
@Serializable
data class PublicStudio(
    @SerialName("public_id") val publicId: String,
    val name: String,
    val city: String = "",
    val address: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    val phone: String = "",
    val hours: String = "",
    @SerialName("has_logo") val hasLogo: Boolean = false,
    @SerialName("services_count") val servicesCount: Int = 0,
    @SerialName("min_price_rubles") val minPriceRubles: Int? = null,
    val about: String = "",
    val services: List<StudioService> = emptyList(),
    val telegram: String? = null,
    val website: String? = null,
) {
    /**
     * The whole publicId must match studioIdPattern, since matches rejects partial matches.
     */
    init {
        // Fail loudly at decode time on a malformed public_id.
        if (!studioIdPattern.matches(publicId)) {
            // Direct construction throws SerializationException here too, not
            // IllegalArgumentException. While decoding, one bad element makes the whole enclosing
            // payload fail rather than being skipped.
            throw SerializationException("Invalid studio public_id")
        }
    }
}

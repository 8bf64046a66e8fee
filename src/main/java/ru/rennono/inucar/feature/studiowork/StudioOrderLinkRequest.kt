/*
 * Serializable payload pairing an order identifier with a studio order link snapshot.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, using the property names as field keys.
 */
@Serializable
internal data class StudioOrderLinkRequest(
    val orderID: String,
    val snapshot: StudioOrderLinkSnapshot,
)

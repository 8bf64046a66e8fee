/*
 * Holds one serializable batch of items plus a nullable cursor that may be left out when decoding.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnGaragePage(
    val items: List<TryOnGarageItem>,
    val nextCursor: String? = null,
)

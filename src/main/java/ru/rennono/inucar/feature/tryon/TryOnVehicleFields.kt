/*
 * Serializable vehicle description whose fields may each be absent; the two computed properties
 * derive only from these fields.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnVehicleFields(
    val make: String? = null,
    val model: String? = null,
    val generation: String? = null,
    val bodyStyle: TryOnBodyStyle = TryOnBodyStyle.Unknown,
    val viewpoint: TryOnViewpoint = TryOnViewpoint.Unknown,
) {
    /**
     * Nulls are dropped before joining, so make "A" and generation "B" with no model give "A · B",
     * and all-null fields give an empty string.
     */
    val displayName: String
        get() =
            listOfNotNull(make, model, generation)
                .joinToString(separator = " · ")

    val hasAnyValue: Boolean
        get() =
            displayName.isNotEmpty() ||
                bodyStyle != TryOnBodyStyle.Unknown ||
                viewpoint != TryOnViewpoint.Unknown
}

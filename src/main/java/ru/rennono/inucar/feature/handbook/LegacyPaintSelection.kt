/*
 * Holds a paint choice in an older serializable shape and turns it into a PaintSelection through
 * migrate(), copying the shared fields across.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class LegacyPaintSelection(
    val vehicleId: String,
    val manufacturer: String,
    val code: String,
    val name: String,
    val finish: PaintFinish,
    val displayHex: String? = null,
    val catalogueId: String? = null,
    val sourceName: String? = null,
    val sourceURL: String? = null,
) {
    /**
     * Any non-null catalogueId, even an empty one, yields verifiedCatalog; only null yields
     * manual. The id itself is dropped, and 0.0 fills the parameter positioned after origin.
     */
    fun migrate(): PaintSelection = PaintSelection(
        vehicleId = vehicleId,
        manufacturer = manufacturer,
        code = code,
        name = name,
        finish = finish,
        origin = if (catalogueId == null) PaintOrigin.manual else PaintOrigin.verifiedCatalog,
        0.0,
        displayHex = displayHex,
        sourceName = sourceName,
        sourceURL = sourceURL,
    )
}

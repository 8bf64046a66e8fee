package ru.rennono.inucar.feature.tryon.interior

/**
 * What the garage tile shows for an interior result.
 */
internal data class InteriorGaragePresentation(
    val badge: String,
    val title: String,
    val imageDescription: String,
    val canOfferToStudio: Boolean,
    val zoneRows: List<Pair<String, String>>,
    val wheelRows: List<String>,
)

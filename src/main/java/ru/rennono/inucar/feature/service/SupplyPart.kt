/*
 * Holds one consumable-part entry read from serialized data with Russian keys, and classifies its
 * free-text name into a known part kind, recomputed on every access.
 */
package ru.rennono.inucar.feature.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the name field is required; a missing code, quantity, interval or note decodes as null.
 */
@Serializable
data class SupplyPart(
    @SerialName("что") private val fileKind: String,
    @SerialName("код") val code: String? = null,
    @SerialName("количество") val quantity: Int? = null,
    @SerialName("менять") val interval: String? = null,
    @SerialName("примечание") val note: String? = null,
) {
    /** Maps the free-text part name onto a known kind, or null when it is not recognised. */
    val kind: SupplyPartKind?
        get() = when (fileKind.lowercase()) {
            "масляный фильтр", "масляный" -> SupplyPartKind.OilFilter
            "воздушный фильтр", "воздушный фильтр двигателя", "воздушный" -> SupplyPartKind.AirFilter
            "салонный фильтр", "салонный" -> SupplyPartKind.CabinFilter
            "свечи зажигания", "свеча зажигания", "свечи" -> SupplyPartKind.SparkPlug
            "колодки передние", "передние колодки" -> SupplyPartKind.FrontPads
            "колодки задние", "задние колодки" -> SupplyPartKind.RearPads
            "топливный фильтр", "топливный" -> SupplyPartKind.FuelFilter
            else -> null
        }

    /**
     * True only for a non-blank code plus a recognised name; a blank code with name "свечи" still
     * yields false.
     */
    val hasContent: Boolean
        get() = !code.isNullOrBlank() && kind != null
}

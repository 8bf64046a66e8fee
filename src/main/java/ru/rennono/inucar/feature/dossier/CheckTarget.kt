package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class CheckTarget(
    val vin: String? = null,
    val plate: String? = null,
) {
    // Compares VINs when both sides have one, otherwise falls back to non-null plates.
    fun matches(other: CheckTarget): Boolean {
        // With both VINs set, plates are ignored; differing VINs never match.
        if (vin != null && other.vin != null) return vin == other.vin
        return plate != null && plate == other.plate
    }
}

package ru.rennono.inucar.feature.tryon.interior

internal data class InteriorConsoleCopy(
    val presets: Int,
    val stepPhoto: Int,
    val stepKit: Int,
    val stepResult: Int,
    val progressCurrent: Int,
    val progressComplete: Int,
    val emptyKit: Int,
    val customizedZones: Int,
    val factoryZones: Int,
    val diamondStitch: Int,
    val seatStitch: Int,
    val doorStitch: Int,
    val zoneMarker: Int,
    val smoothShort: Int,
    val perforatedShort: Int,
    val aluminumShort: Int
) {
    /**
     * Three materials get a shorter label here; every other material falls back to its own label.
     */
    fun shortMaterialLabel(material: InteriorMaterial): Int =
        when (material) {
            InteriorMaterial.SmoothLeather -> smoothShort
            InteriorMaterial.PerforatedLeather -> perforatedShort
            InteriorMaterial.BrushedAluminum -> aluminumShort
            else -> material.label
        }
}

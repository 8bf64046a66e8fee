/*
 * Bundles the string resource ids that the interior console needs for presets, steps, progress,
 * kit and zone texts into one value. One ready instance is built from R.string entries.
 * shortMaterialLabel returns a shorter label for some materials and falls back to the material's
 * own label for the rest.
 */
package ru.rennono.inucar.feature.tryon.interior

import ru.rennono.inucar.R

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
     * Returns a string resource id. Smooth leather, perforated leather and brushed aluminum get
     * their short variants, and any other material returns material.label, so new materials need
     * no extra branch here.
     */
    fun shortMaterialLabel(material: InteriorMaterial): Int =
        when (material) {
            InteriorMaterial.SmoothLeather -> smoothShort
            InteriorMaterial.PerforatedLeather -> perforatedShort
            InteriorMaterial.BrushedAluminum -> aluminumShort
            else -> material.label
        }
}

/**
 * The single instance shown here, and every field points at an R.string resource with the
 * volna3_interior prefix.
 */
internal val showroomConsoleCopy =
    InteriorConsoleCopy(
        presets = R.string.volna3_interior_presets,
        stepPhoto = R.string.volna3_interior_step_photo,
        stepKit = R.string.volna3_interior_step_kit,
        stepResult = R.string.volna3_interior_step_result,
        progressCurrent = R.string.volna3_interior_progress_current,
        progressComplete = R.string.volna3_interior_progress_complete,
        emptyKit = R.string.volna3_interior_empty_kit,
        customizedZones = R.string.volna3_interior_customized_zones,
        factoryZones = R.string.volna3_interior_factory_zones,
        diamondStitch = R.string.volna3_interior_diamond_stitch,
        seatStitch = R.string.volna3_interior_seat_stitch,
        doorStitch = R.string.volna3_interior_door_stitch,
        zoneMarker = R.string.volna3_interior_zone_marker,
        smoothShort = R.string.volna3_interior_smooth_short,
        perforatedShort = R.string.volna3_interior_perforated_short,
        aluminumShort = R.string.volna3_interior_aluminum_short,
    )

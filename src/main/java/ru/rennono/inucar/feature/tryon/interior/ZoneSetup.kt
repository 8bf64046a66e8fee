/*
 * Stores the material, colors and stitch chosen for one interior zone in a serializable form,
 * reports whether anything differs from the defaults, and checks the choices against a given zone.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

@Serializable
data class ZoneSetup(
    val material: InteriorMaterial? = null,
    val color: InteriorColor? = null,
    /** Для сиденья может отличаться центр и боковины. */
    val sideColor: InteriorColor? = null,
    val stitch: InteriorStitch = InteriorStitch(),
) {
    /**
     * Stitch has no null state, so equality with a default InteriorStitch counts as "nothing
     * chosen".
     */
    val hasSelection: Boolean
        get() = material != null || color != null || sideColor != null || stitch != InteriorStitch()

    /**
     * Null fields always pass; a Custom-tone color passes only in stitch-supporting zones;
     * sideColor is allowed only on Seats; a non-default stitch needs supportsStitch.
     */
    internal fun validFor(zone: InteriorZone): Boolean =
        (material == null || material in zone.materials) &&
            (
                color == null ||
                    color in zone.colors ||
                    (zone.supportsStitch && color.tone == InteriorTone.Custom)
                ) &&
            (sideColor == null || zone == InteriorZone.Seats) &&
            (zone.supportsStitch || stitch == InteriorStitch())
}

/*
 * Turns each preset into fixed per-zone setups. zones() picks a seat setup, a decor material and a
 * headliner setup for the preset, then puts them into one map keyed by Seats, Doors, Decor and
 * Headliner.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

// Each preset expands to a setup for every interior zone; doors reuse the seat
// setup without double stitching.
@Serializable
enum class InteriorPreset {
    Gold, Cognac, Sport;

    /**
     * Builds a new four-entry map on each call. Doors are derived from the seat setup rather than
     * chosen on their own, so changing a preset's seat choice also changes its doors.
     */
    internal fun zones(): Map<InteriorZone, ZoneSetup> {
        val base = when (this) {
            Gold   -> ZoneSetup(InteriorMaterial.SmoothLeather, InteriorColor.black,
                                stitch = InteriorStitch(InteriorThread.Gold))
            Cognac -> ZoneSetup(InteriorMaterial.SmoothLeather, InteriorColor.cognac,
                                stitch = InteriorStitch(InteriorThread.Cream))
            Sport  -> ZoneSetup(InteriorMaterial.Alcantara, InteriorColor.graphite,
                                stitch = InteriorStitch(InteriorThread.Red, true))
        }
        val inlay = when (this) {
            Gold   -> InteriorMaterial.BlackGloss
            Cognac -> InteriorMaterial.MatteWalnut
            Sport  -> InteriorMaterial.Carbon
        }
        val roof = when (this) {
            Gold   -> ZoneSetup(InteriorMaterial.Alcantara, InteriorColor.black)
            Cognac -> ZoneSetup(InteriorMaterial.Fabric, InteriorColor.cream)
            Sport  -> ZoneSetup(InteriorMaterial.Alcantara, InteriorColor.graphite)
        }
        // Decor passes only a material, so its color and stitch come from ZoneSetup defaults. For
        // Sport, whose seat stitch is built with true, Doors differ from Seats only in that
        // diamond is forced off.
        return mapOf(
            InteriorZone.Seats to base,
            InteriorZone.Doors to base.copy(stitch = base.stitch.copy(diamond = false)),
            InteriorZone.Decor to ZoneSetup(inlay),
            InteriorZone.Headliner to roof,
        )
    }
}

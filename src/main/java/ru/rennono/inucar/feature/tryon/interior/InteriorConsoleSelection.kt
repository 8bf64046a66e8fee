/*
 * Immutable console state that pairs the open panel with a zone, starting at Presets and Seats.
 * edit and openStitch return copies.
 */
package ru.rennono.inucar.feature.tryon.interior

internal data class InteriorConsoleSelection(
    val panel: InteriorConsolePanel = InteriorConsolePanel.Presets,
    val zone: InteriorConsoleZone = InteriorConsoleZone.Seats
) {
    /**
     * The zone is kept on every panel but highlighted only under Zone or Stitch.
     */
    val highlightedZone: InteriorConsoleZone?
        get() =
            zone.takeIf {
                panel == InteriorConsolePanel.Zone || panel == InteriorConsolePanel.Stitch
            }

    fun edit(zone: InteriorConsoleZone): InteriorConsoleSelection =
        copy(panel = InteriorConsolePanel.Zone, zone = zone)

    /**
     * Only the Zone panel with a stitch-supporting upholstery zone opens stitching, so Wheel stays
     * put.
     */
    fun openStitch(): InteriorConsoleSelection =
        if (panel == InteriorConsolePanel.Zone && zone.upholsteryZone?.supportsStitch == true) {
            copy(panel = InteriorConsolePanel.Stitch)
        } else {
            this
        }
}

/*
 * Names the four console panels, and a selection holds exactly one.
 */
package ru.rennono.inucar.feature.tryon.interior

internal enum class InteriorConsolePanel {
    Presets,
    Zone,
    Stitch,
    Kit
}

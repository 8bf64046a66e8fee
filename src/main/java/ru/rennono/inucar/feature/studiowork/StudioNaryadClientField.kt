/*
 * Holds fixed numeric constants for a client field, visible within the module.
 */
package ru.rennono.inucar.feature.studiowork

internal object StudioNaryadClientField {
    const val line = 768
    const val left = 40f
    const val width = 241.5f
    const val top = 706
    const val gap = 32f
}

/*
 * Lists light tint tones, each with a string resource title and a fallback darkness.
 */
package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.R

/**
 * Fallback darkness runs from 0 for Clear to 0.78 for Dark, with Colored at 0.55.
 */
enum class LightTone(val title: Int, val fallbackDarkness: Float) {
    Clear(R.string.tryon_lights_clear, 0f),
    Light(R.string.tryon_lights_light_smoke, 0.45f),
    Medium(R.string.tryon_lights_medium_smoke, 0.67f),
    Dark(R.string.tryon_lights_dark_smoke, 0.78f),
    Colored(R.string.tryon_lights_colored, 0.55f),
}

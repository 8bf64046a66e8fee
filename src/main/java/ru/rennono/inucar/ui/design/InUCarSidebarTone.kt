/*
 * Each of the five tones takes its color from the shared palette, so palette edits carry over.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.ui.graphics.Color

enum class InUCarSidebarTone(val color: Color) {
    Champagne(InUCarPalette.champagne),
    Steel(InUCarPalette.steel),
    Gold(InUCarPalette.gold),
    Bronze(InUCarPalette.bronze),
    Neutral(InUCarPalette.neutralGraphite),
}

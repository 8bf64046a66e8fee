package ru.rennono.inucar.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Each tone reads its color from InUCarPalette, so palette edits carry through.
 */
internal enum class InUCarSidebarTone(val color: Color) {
    Champagne(InUCarPalette.Champagne),
    Steel(InUCarPalette.Steel),
    Gold(InUCarPalette.Gold),
    Bronze(InUCarPalette.Bronze),
    Neutral(InUCarPalette.NeutralGraphite),
}

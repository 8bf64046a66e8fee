package ru.rennono.inucar.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Card tones for an outcome. Each reads its color from InUCarPalette, so palette edits carry
 * through.
 */
enum class InUCarColor(val color: Color) {
    Success(InUCarPalette.success),
    Info(InUCarPalette.steel),
    Danger(InUCarPalette.danger),
}

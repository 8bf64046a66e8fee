package ru.rennono.inucar.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Each status reads its color from InUCarPalette, so palette edits carry through.
 */
enum class InUCarStatus(val color: Color) {
    Warning(InUCarPalette.warning),
}

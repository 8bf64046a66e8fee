/*
 * Draws a rounded colour swatch from a hex string, formats a localized paint title from make and
 * code, and maps each paint finish to its label string resource.
 */
package ru.rennono.inucar.feature.handbook

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius

// A missing or unparseable hex falls back to the raised colour with a placeholder mark.
@Composable
internal fun PaintSwatch(hex: String?, size: Dp) {
    // Strips an optional leading "#" and parses the rest as base 16, so "#1A2B3C" gives 0x1A2B3C;
    // a value too large for an Int also yields null.
    val rgb = hex?.removePrefix("#")?.toIntOrNull(16)
    val color = rgb?.let {
        // OR-ing in an alpha byte of FF forces full opacity: 0x1A2B3C becomes 0xFF1A2B3C.
        Color(0xFF000000.toInt() or it)
    } ?: InUCarPalette.raised
    // The same shape clips both the fill and the border, so they stay aligned.
    val shape = RoundedCornerShape(InUCarRadius.small)
    Box(
        modifier = Modifier
            .size(size)
            .background(color, shape)
            .border(1.dp, InUCarPalette.separator, shape),
        contentAlignment = Alignment.Center
    ) {
        // The mark appears only when parsing failed, so it never covers a real colour.
        if (rgb == null) {
            Text(
                text = stringResource(R.string.handbook_paint_swatch_placeholder),
                color = InUCarPalette.gold
            )
        }
    }
}

// --- Форматирование названий ---

@Composable
fun paintTitle(make: String, code: String): String =
    stringResource(R.string.handbook_paint_code_title, make, code)

/**
 * Marks the getter's result as a string resource id for lint checks.
 */
@get:StringRes
internal val PaintFinish.label: Int
    get() = when (this) {
        // With no else branch, a new PaintFinish value must get a label here before this compiles.
        PaintFinish.solid -> R.string.handbook_paint_finish_solid
        PaintFinish.metallic -> R.string.handbook_paint_finish_metallic
        PaintFinish.pearl -> R.string.handbook_paint_finish_pearl
        PaintFinish.matte -> R.string.handbook_paint_finish_matte
        PaintFinish.unknown -> R.string.handbook_paint_finish_unknown
    }

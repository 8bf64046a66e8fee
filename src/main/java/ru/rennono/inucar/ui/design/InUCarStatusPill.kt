/*
 * Draws a one-line status label whose background, border and text all take the status's single
 * color at different alphas. The background uses 0.16 and the text stays opaque. The border uses
 * 0.35, rising to 0.80 when LocalInUCarIncreasedContrast is true.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A short status label on a tinted, fully rounded background; the text keeps the status color.
 */
@Composable
fun InUCarStatusPill(
    text: String,
    status: InUCarStatus,
) {
    // percent = 50 turns each end into a half circle at any label height, which gives the pill
    // shape.
    val shape = RoundedCornerShape(percent = 50)
    // background and border come before padding, so both cover the padded area and not just the
    // glyphs.
    Text(
        text = text,
        modifier = Modifier
            .background(status.color.copy(alpha = 0.16f), shape)
            .border(1.dp, status.color.copy(alpha = if (LocalInUCarIncreasedContrast.current) 0.80f else 0.35f), shape)
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        color = status.color,
        style = InUCarType.label,
        maxLines = 1,
    )
}

/*
 * Draws a ring chart of the positive money amounts with one legend row per amount.
 * StudioMoneyShares drops non-positive entries, gets rounded percentages from studioLargestShares,
 * paints a full grey track and then one coloured arc per amount starting at the top. It then emits
 * a StudioDashboardLegendRow for each amount, using the same index into studioMoneyColors so each
 * dot matches its slice. In both composables the font scale is compared with
 * InUCarLayout.verticalFontScale to switch to a stacked layout.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

private val studioMoneyColors = listOf(
    InUCarPalette.gold,
    InUCarPalette.warning,
    InUCarPalette.success,
    InUCarPalette.primaryText.copy(alpha = 0.72f),
    InUCarPalette.goldDeep
)

/**
 * Colours repeat by modulo, so with five entries index 6 maps to 6 % 5 = 1, the warning colour.
 */
fun studioMoneyColor(index: Int): Color = studioMoneyColors[index % studioMoneyColors.size]

@Composable
fun StudioMoneyShares(items: List<Pair<String, Long>>) {
    // Zero and negative amounts are dropped first, so they take no slice and no legend row.
    val positive = items.filter { it.second > 0L }
    // With nothing left, nothing is drawn, and the division by total below never sees a zero
    // total.
    if (positive.isEmpty()) return
    val amounts = positive.map { it.second }
    // The percentages keep the order of positive, so percentages[index] belongs to the same legend
    // row as its slice.
    val percentages = studioLargestShares(amounts)
    val context = LocalContext.current
    val trackColor = InUCarPalette.separator
    // Summed as Double so amount / total is fractional, e.g. amounts 300 and 100 give total 400
    // and sweeps of 270 and 90 degrees.
    val total = amounts.sumOf { it.toDouble() }
    // At large font scales the total label moves below the chart
    val fontScale = LocalDensity.current.fontScale
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(100.dp)) {
            // Arcs are inset by half the stroke width so the thick stroke stays inside the 100dp
            // canvas.
            val stroke = 12.dp.toPx()
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(stroke)
            )
            // -90 degrees is twelve o'clock; each sweep advances start, so in the example the
            // first slice ends at 180 and the second begins there.
            var start = -90f
            amounts.forEachIndexed { index, amount ->
                val sweep = (360 * (amount / total)).toFloat()
                drawArc(
                    color = studioMoneyColor(index),
                    startAngle = start,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(stroke / 2f, stroke / 2f),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(stroke)
                )
                start += sweep
            }
        }
        // Only one of this line and the one after the Box can show; the label always reads 100
        // percent, centred in the ring or placed below it.
        if (fontScale < InUCarLayout.verticalFontScale) Text(stringResource(R.string.sw_percent, 100), style = InUCarType.dataMedium)
    }
    if (fontScale >= InUCarLayout.verticalFontScale) Text(stringResource(R.string.sw_percent, 100), style = InUCarType.dataMedium)
    positive.forEachIndexed { index, (label, amount) ->
        StudioDashboardLegendRow(
            color = studioMoneyColor(index),
            label = label,
            value = context.rubles(amount),
            percent = stringResource(R.string.sw_percent, percentages[index])
        )
    }
}

@Composable
fun StudioDashboardLegendRow(color: Color, label: String, value: String, percent: String) {
    val fontScale = LocalDensity.current.fontScale
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(InUCarSpacing.s).background(color, CircleShape))
        // At large font scales the label gets its own line and the value and percent sit in a
        // FlowRow that can wrap.
        if (fontScale >= InUCarLayout.verticalFontScale) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), horizontalAlignment = Alignment.Start) {
                Text(label, style = InUCarType.support)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    Text(value, color = InUCarPalette.secondaryText, style = InUCarType.dataSmall)
                    Text(percent, style = InUCarType.dataMedium)
                }
            }
        } else {
            // The weighted label takes the leftover width, pushing the value and percent to the
            // row's end.
            Text(label, Modifier.weight(1f), style = InUCarType.support)
            Text(value, color = InUCarPalette.secondaryText, style = InUCarType.dataSmall)
            Text(percent, style = InUCarType.dataMedium)
        }
    }
}

/*
 * Turns fuel legs into chart fractions and shows a consumption card with the average value, an
 * optional grade, a fill-up count line and a small trend chart. fuelPlot works only on the legs
 * returned by visibleFuelLegs. ExpenseFuelCard returns without drawing anything when the average
 * is missing or fuelPlot gives null. Its drawing lambda scales the stored fractions into the
 * padded canvas, so the dashed average guideline and the trend points use the same vertical scale.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Maps consumption of the visible legs to 0..1 canvas fractions, highest
 * consumption at the top. A flat series sits in the middle with no average line.
 */
fun fuelPlot(legs: List<FuelLeg>): FuelPlot? {
    val visible = visibleFuelLegs(legs)
    // With fewer than two points there is no trend, so null also hides the whole card.
    if (visible.size < 2) return null
    val consumption = visible.map { it.consumption }
    val min = consumption.min()
    val range = consumption.max() - min
    // This guards the division below; equal values are drawn at mid-height with no average line.
    if (range == 0.0) {
        return FuelPlot(visible, List(visible.size) { 0.5 }, null)
    }
    // The scale is inverted so the highest consumption maps to 0, the top. For example, 6, 8 and
    // 10 give min 6, range 4, and y values 1.0, 0.5 and 0.0.
    val y = consumption.map { 1.0 - (it - min) / range }
    // The mapping is linear, so the mean fraction is also the fraction of the mean consumption; in
    // the example it is 0.5.
    return FuelPlot(visible, y, y.average())
}

/**
 * Shows the fuel consumption card only when an average exists and at least two
 * visible fill-ups make a trend chart possible.
 */
@Composable
fun ExpenseFuelCard(summary: FuelSummary) {
    val average = summary.average ?: return
    // The plot is recomputed only when the legs key changes.
    val plot = remember(summary.legs) { fuelPlot(summary.legs) } ?: return
    val fillups = plot.legs.size
    val promise = stringResource(R.string.expenses_fuel_voice)
    val value = ExpenseMoney.consumption(average)
    val grade = summary.grade?.let { stringResource(it.titleId()) }
    var basis = stringResource(
        R.string.expenses_fuel_basis,
        pluralStringResource(R.plurals.expenses_fillups, fillups, fillups),
    )
    // The suspicious note becomes part of basis, so it appears in both the accessibility
    // description and the footer text.
    if (plot.legs.any { it.suspicious }) {
        basis += ". ${stringResource(R.string.expenses_fuel_suspicious)}"
    }
    val results = listOfNotNull(promise, value, grade, basis)
    val description = results.joinToString(". ")
    ExpenseCard(Modifier.fillMaxWidth().testTag("inucar-expense-fuel-card")
        .clearAndSetSemantics { contentDescription = description }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(value, Modifier.alignByBaseline(), style = InUCarType.dataLarge)
            grade?.let {
                Text(it, Modifier.alignByBaseline(), color = InUCarPalette.secondaryText,
                    style = InUCarType.support)
            }
        }
        val draw = remember<DrawScope.() -> Unit>(plot, fillups) {
            {
                val inset = InUCarSpacing.s.toPx()
                // The floor of 1 keeps the size positive when the canvas is smaller than both
                // insets.
                val width = (size.width - inset * 2f).coerceAtLeast(1f)
                val height = (size.height - inset * 2f).coerceAtLeast(1f)
                plot.averageY?.let { average ->
                    val guideline = inset + average.toFloat() * height
                    drawLine(
                        InUCarPalette.separator, Offset(0f, guideline), Offset(size.width, guideline),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                    )
                }
                // fuelPlot ensures fillups is at least 2, so fillups - 1 is never zero. With three
                // points, x is inset, inset plus width/2, and inset plus width.
                val points = plot.y.mapIndexed { index, normalized ->
                    Offset(inset + width * index / (fillups - 1), inset + height * normalized.toFloat())
                }
                points.forEachIndexed { index, point ->
                    val suspicious = plot.legs[index].suspicious
                    val color = if (suspicious) InUCarPalette.secondaryText else InUCarPalette.gold
                    // Each segment takes the colour and dash of its end point, so a suspicious leg
                    // greys out the line leading into it.
                    if (index > 0) {
                        drawLine(color, points[index - 1], point, strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round, pathEffect = if (suspicious)
                                PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())) else null)
                    }
                    drawCircle(color, 3.dp.toPx(), point)
                }
            }
        }
        Canvas(Modifier.fillMaxWidth().padding(vertical = InUCarSpacing.xs).height(64.dp), onDraw = draw)
        ExpenseQuiet(basis)
    }
}

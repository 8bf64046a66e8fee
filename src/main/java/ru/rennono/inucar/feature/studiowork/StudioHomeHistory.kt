/*
 * Draws the studio home history chart and a percentage ring card in Compose. The chart has two
 * modes. The first draws order-total bars. In finance mode it draws a profit line with a shaded
 * area down to a zero baseline and a dashed revenue line. A row of short month labels sits below,
 * split into the same equal slots the canvas uses. The percent card shows its value inside an 86dp
 * ring, or below the ring when the font scale is large.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun StudioHomeHistoryChart(
    series: List<StudioHomeMonthPoint>,
    finance: Boolean,
) {
    val context = LocalContext.current
    // Spoken summary of every month so accessibility services can read
    // the figures instead of an unlabeled chart.
    val chartLocale = context.resources.configuration.locales[0]
    val chartAccent = InUCarPalette.gold
    val chartLabel = InUCarPalette.secondaryText
    val chartDescription = series.joinToString(". ") { point ->
        val month = studioMonthName(point.month, chartLocale)
        // In finance mode each spoken item gives the month, revenue, expenses and profit.
        // Otherwise it gives the month and the order total. Items are joined with ". ".
        if (finance) {
            context.getString(
                R.string.sw_report_chart_item,
                month,
                context.rubles(point.finances.revenue),
                context.rubles(point.finances.expenses),
                context.rubles(point.finances.profit),
            )
        } else {
            "$month · ${context.rubles(point.orderRubles)}"
        }
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(114.dp)
            .semantics { contentDescription = chartDescription },
    ) {
        // Each month gets an equal horizontal slot. The series must not be empty, because maxOf
        // and minOf below throw on an empty list.
        val slot = size.width / series.size
        if (!finance) {
            // Coercing the peak to at least 1 avoids dividing by zero when every total is 0; those
            // bars then get height 0 and are skipped. For example, with a peak of 200000 on a
            // 114dp canvas, a 50000 month is about 28.5dp tall.
            val peak = series.maxOf { it.orderRubles }.coerceAtLeast(1)
            series.forEachIndexed { index, point ->
                val height = (size.height * point.orderRubles.toDouble() / peak.toDouble()).toFloat()
                if (height > 0f) {
                    // Each bar spans 0.225 to 0.775 of its slot, so it is 0.55 of the slot wide
                    // and centered. The latest month is opaque and earlier months are drawn at 38%
                    // alpha.
                    drawRect(
                        color = chartAccent,
                        topLeft = Offset(slot * (index + 0.225f), size.height - height),
                        size = Size(slot * 0.55f, height),
                        alpha = if (index == series.lastIndex) 1f else 0.38f,
                    )
                }
            }
            return@Canvas
        }
        // The scale covers both profit and revenue but not expenses. Lower is never above 0, so
        // the zero baseline always falls inside the canvas. For example, with upper 100 and lower
        // -50, zero sits two thirds of the way down.
        val upper = series.maxOf { max(it.finances.profit, it.finances.revenue) }.coerceAtLeast(1)
        val lower = min(0L, series.minOf { it.finances.profit })
        // Maps a value onto the canvas height: [upper] at the top, [lower] at the bottom.
        fun yFor(value: Long): Float =
            (size.height * (upper - value).toDouble() / (upper - lower).toDouble()).toFloat()
        val zeroY = yFor(0L)
        val profitPath = Path()
        val fillPath = Path()
        val outlinePath = Path()
        series.forEachIndexed { index, point ->
            val x = slot * (index + 0.5f)
            val profitY = yFor(point.finances.profit)
            val revenueY = yFor(point.finances.revenue)
            // All three paths start at the first slot center. The fill path starts on the zero
            // line so the shaded area is anchored to the baseline.
            if (index == 0) {
                profitPath.moveTo(x, profitY)
                fillPath.moveTo(x, zeroY)
                outlinePath.moveTo(x, revenueY)
            } else {
                profitPath.lineTo(x, profitY)
                outlinePath.lineTo(x, revenueY)
            }
            fillPath.lineTo(x, profitY)
        }
        // The fill path drops back to zero under the last point (width minus half a slot equals
        // that point's x), and close returns it to the starting point.
        fillPath.lineTo(size.width - slot / 2f, zeroY)
        fillPath.close()
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(chartAccent.copy(alpha = 0.36f), chartAccent.copy(alpha = 0.12f)),
            ),
        )
        // The baseline is drawn after the fill, and both lines after that, so later strokes sit on
        // top of the shading.
        drawLine(
            color = chartLabel.copy(alpha = 0.55f),
            start = Offset(0f, zeroY),
            end = Offset(size.width, zeroY),
            strokeWidth = 1.dp.toPx(),
        )
        drawPath(path = profitPath, color = chartAccent, style = Stroke(2.dp.toPx()))
        drawPath(
            path = outlinePath,
            color = chartLabel,
            style = Stroke(
                width = 1.5f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
            ),
        )
    }
    // Equal weights give each label the same width as a canvas slot, so centered text lines up
    // under its bar or point.
    Row(Modifier.fillMaxWidth()) {
        series.forEach { point ->
            Text(
                text = point.month.month.getDisplayName(TextStyle.SHORT_STANDALONE, chartLocale),
                modifier = Modifier.weight(1f),
                color = InUCarPalette.secondaryText,
                textAlign = TextAlign.Center,
                style = InUCarType.label,
            )
        }
    }
}

@Composable
internal fun StudioHomePercentCard(
    title: Int,
    percent: Int?,
    caption: String,
    detail: String?,
    menu: (@Composable () -> Unit)? = null,
) {
    // At or above the layout's font-scale threshold, the value text is moved out of the fixed 86dp
    // ring and placed below it.
    val bodyLargeScale = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // A null percent shows a dash, and its ring progress is 0.
    val percentText = percent?.let { stringResource(R.string.sw_percent, it) } ?: "—"
    // Only the ring progress is clamped, for example 130 becomes 1.0 and -5 becomes 0. The text
    // still shows the raw value.
    val progress = (percent ?: 0).coerceIn(0, 100) / 100f
    StudioDashboardCard {
        StudioHomeCardHeading(stringResource(title), menu)
        Box(Modifier.size(86.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxSize(),
                color = InUCarPalette.gold,
                trackColor = InUCarPalette.separator,
            )
            if (!bodyLargeScale) {
                Text(text = percentText, style = InUCarType.dataMedium)
            }
        }
        if (bodyLargeScale) {
            Text(text = percentText, style = InUCarType.dataMedium)
        }
        Text(text = caption, style = InUCarType.support)
        detail?.let {
            Text(
                text = it,
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
        }
    }
}

/**
 * Only the month is used; the year part of the YearMonth is ignored.
 */
internal fun studioHomeAccusativeMonth(month: YearMonth, locale: Locale): String =
    month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)

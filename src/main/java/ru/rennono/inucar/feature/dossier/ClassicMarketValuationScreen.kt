package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.ceil
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType

/** Full month name and year in the app language. */
private fun YearMonth.valuationMonth(language: AppLanguage): String =
    format(DateTimeFormatter.ofPattern("LLLL uuuu", language.formatLocale))

/**
 * Detailed view of the classic-car market valuation: the average price, its
 * sample, the price spread and the monthly history.
 */
@Composable
fun ClassicMarketValuationScreen(
    valuation: ClassicMarketValuation?,
    subject: String,
    state: ClassicStatus,
    offline: Boolean = false,
    refreshFailed: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    if (!garageDebugEntry(LocalContext.current, "ui-test-dossier-classic"))
        return

    BackHandler(onBack = onBack)
    val language = currentAppLanguage()
    val haptics = LocalHapticFeedback.current
    // Offers an update unless the last refresh failed or the state is silent,
    // in which case it offers a retry; there is no action without a handler.
    val action = onRetry?.let {
        InUCarStateAction(
            stringResource(
                if (!refreshFailed && state != ClassicStatus.Silent) R.string.garage_classic_update
                else R.string.retry,
            ),
        ) {
            // The haptic fires before the handler runs, so the feedback comes even if the handler
            // navigates away.
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            it()
        }
    }
    GarageDesignPage {
        GarageDesignHeader(
            title = R.string.garage_classic_valuation,
            onBack = onBack,
        )
        if (offline) InUCarState(InUCarStateKind.Offline, stringResource(R.string.offline_local))
        // The header, offline banner and basis note appear in both branches. Only the body between
        // them depends on whether a valuation exists.
        if (valuation == null) {
            // No valuation to show: an empty state with the status copy and
            // the action, if any.
            val (title, note) = classicMarketEmptyCopy(state)
            ValuationCard {
                if (subject.isNotBlank())
                    Text(subject, color = InUCarPalette.secondaryText, style = InUCarType.support)
                // When classicStateKind gives no kind for this status, the plain empty kind is
                // used.
                InUCarState(
                    kind = classicStateKind(state) ?: InUCarStateKind.Empty,
                    title = stringResource(title),
                    message = stringResource(note),
                    layout = InUCarStateLayout.Card,
                    action = action,
                )
            }
        } else {
            // The received time is shown in the device's time zone, whereas the as-of month below
            // uses UTC.
            val updated = valuation.receivedAt
                ?.let { language.dateAndTime(it, ZoneId.systemDefault()) }
            if (updated != null)
                Text(stringResource(R.string.garage_valuation_received, updated), style = InUCarType.label)
            ValuationCard {
                Text(
                    stringResource(R.string.garage_valuation_average),
                    color = InUCarPalette.gold,
                    style = InUCarType.stamp,
                )
                if (subject.isNotBlank())
                    Text(subject, color = InUCarPalette.secondaryText, style = InUCarType.support)
                Text(valuation.price.valuationRubles(), style = InUCarType.dataLarge)
                // Sample size, followed by its month when the as-of date is
                // known.
                val sample = pluralStringResource(
                    R.plurals.garage_valuation_sample,
                    valuation.count,
                    valuation.count,
                )
                val basedOn =
                    valuation.asOf?.let { mean ->
                        // The as-of instant is shown as its UTC month.
                        stringResource(
                            R.string.garage_valuation_sample_date,
                            sample,
                            YearMonth.from(mean.atOffset(ZoneOffset.UTC))
                                .valuationMonth(language),
                        )
                    } ?: sample
                Text(
                    basedOn,
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
                // Low and medium confidence add a note about the sample.
                when (valuation.confidence) {
                    ClassicMarketConfidence.Low ->
                        ValuationSampleNote(R.string.garage_valuation_thin)
                    ClassicMarketConfidence.Medium ->
                        ValuationSampleNote(R.string.garage_valuation_medium)
                    ClassicMarketConfidence.High -> Unit
                }
            }
            ValuationSpread(valuation)
            ValuationHistory(valuation)
            if (refreshFailed)
                Text(
                    stringResource(R.string.garage_classic_cached_after_failure),
                    style = InUCarType.label,
                )
            // With a valuation shown, the action becomes a text button below the cards. In the
            // empty branch it sits inside the state card instead.
            action?.let { InUCarButton(it.label, it.onClick, style = InUCarButtonStyle.Text) }
        }
        Text(
            stringResource(R.string.garage_valuation_basis),
            color = InUCarPalette.secondaryText,
        )
    }
}

/** Card for one group of valuation facts. */
@Composable
private fun ValuationCard(content: @Composable ColumnScope.() -> Unit) {
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            content = content,
        )
    }
}

/** Price formatted as rubles in the app language. */
@Composable
private fun Long.valuationRubles(): String =
    currentAppLanguage().rubles(this)

/**
 * Price range with a marker at the average's position, followed by the range
 * bounds and the sample count.
 */
@Composable
private fun ValuationSpread(valuation: ClassicMarketValuation) {
    ValuationCard {
        Text(
            stringResource(
                if (valuation.bounds != null) R.string.garage_valuation_spread
                else R.string.garage_valuation_sample_title,
            ),
            style = InUCarType.heading,
        )
        valuation.bounds?.let { bounds ->
            val fraction = checkNotNull(valuation.marker).toFloat()
            val accent = InUCarPalette.gold
            val marker = InUCarPalette.primaryText
            Canvas(Modifier.fillMaxWidth().height(26.dp)) {
                // Inset so the track's rounded ends and the marker stay inside
                // the canvas.
                val inset = 5.dp.toPx()
                // Kept at zero or more so a canvas narrower than two insets does not give a
                // negative span. The track's stroke is twice the inset wide, so its round caps
                // reach out by exactly the inset and end at the canvas edges.
                val span = (size.width - inset * 2).coerceAtLeast(0f)
                val x = inset + fraction * span
                // Track: a gold gradient across the span.
                drawLine(
                    brush = Brush.horizontalGradient(
                        listOf(accent.copy(alpha = 0.25f), accent.copy(alpha = 0.65f)),
                    ),
                    start = Offset(inset, center.y),
                    end = Offset(inset + span, center.y),
                    strokeWidth = inset * 2,
                    cap = StrokeCap.Round,
                )
                // Marker: a vertical line at the average's position.
                val headInset = 2.dp.toPx()
                drawLine(
                    color = marker,
                    start = Offset(x, headInset),
                    end = Offset(x, size.height - headInset),
                    strokeWidth = 4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Either condition alone is enough to switch the spread tiles to one per row.
            val separated = maxWidth < InUCarLayout.entryMinimumWidth ||
                LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                // One value per row on narrow screens or with large text,
                // otherwise all three side by side.
                maxItemsInEachRow = if (separated) 1 else 3,
            ) {
                valuation.bounds?.let { bounds ->
                    val lowerLabel =
                        if (bounds.observedExtremes) R.string.garage_valuation_minimum
                        else R.string.garage_valuation_low_quartile
                    val upperLabel =
                        if (bounds.observedExtremes) R.string.garage_valuation_maximum
                        else R.string.garage_valuation_high_quartile
                    ValuationValue(lowerLabel, bounds.low.valuationRubles(), Modifier.weight(1f))
                    ValuationValue(upperLabel, bounds.high.valuationRubles(), Modifier.weight(1f))
                }
                // The count is formatted in the app language.
                ValuationValue(
                    R.string.garage_valuation_count,
                    currentAppLanguage().integer(valuation.count),
                    Modifier.weight(1f),
                )
            }
        }
        valuation.bounds?.let { bounds ->
            Text(
                stringResource(
                    if (bounds.observedExtremes) R.string.garage_valuation_extremes_note
                    else R.string.garage_valuation_quartiles_note,
                ),
                style = InUCarType.label,
            )
        }
    }
}

/** Named statistic with one accessibility phrase over its pair. */
@Composable
private fun ValuationValue(label: Int, value: String, modifier: Modifier) {
    val tileLabel = stringResource(label)
    val phrase = stringResource(R.string.garage_valuation_tile, tileLabel, value)
    // Clearing the children's semantics means the label and value are read as one phrase, not as
    // two separate texts.
    Surface(
        modifier.clearAndSetSemantics { contentDescription = phrase },
        shape = RoundedCornerShape(InUCarRadius.small),
        color = InUCarPalette.raised,
        contentColor = InUCarPalette.primaryText,
    ) {
        Column(
            Modifier.padding(InUCarSpacing.s),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            Text(tileLabel, color = InUCarPalette.secondaryText, style = InUCarType.label)
            Text(value, style = InUCarType.dataSmall)
        }
    }
}

/**
 * Price history: a change badge, the chart and a note on thin months, or an
 * empty state when there is no change figure.
 */
@Composable
private fun ValuationHistory(valuation: ClassicMarketValuation) {
    ValuationCard {
        Text(
            stringResource(R.string.garage_valuation_history),
            Modifier.semantics { heading() },
            style = InUCarType.heading,
        )
        val history = valuation.history
        // With no change figure there is no badge and no chart, so an empty history is only valid
        // here.
        val delta = valuation.changePercent
        if (delta == null) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.garage_valuation_history_empty),
                message = stringResource(R.string.garage_valuation_history_empty_note),
            )
        } else {
        // Round to the printed tenth before choosing the sign: a movement that
        // rounds to zero is flat, not rising.
        val rounded = Math.rint(delta * 10) / 10
        // Math.rint also rounds ties to even: a change of 0.05 becomes rint(0.5) = 0, so it is
        // shown flat with no sign. A change of -0.06 becomes -0.1 and takes the minus sign.
        val sign = when {
            rounded > 0 -> "+"
            // The Unicode minus sign is used here rather than a hyphen.
            rounded < 0 -> "\u2212"
            else -> ""
        }
        // The sign is already in the prefix, so only the magnitude is formatted.
        val magnitude = abs(rounded)
        val language = currentAppLanguage()
        // Below 10 the badge shows one decimal, and from 10 up it shows a whole number.
        // kotlin.math.round rounds ties to even, so 12.46 rounds first to 12.5 and is then shown
        // as 12.
        val value = if (magnitude < 10)
            language.decimal(BigDecimal.valueOf(magnitude), 1)
        else
            language.number(kotlin.math.round(magnitude).toLong())
        // A rise is tinted as a warning, a fall as a success.
        val tint = when {
            rounded > 0 -> InUCarPalette.warning
            rounded < 0 -> InUCarPalette.success
            else -> InUCarPalette.secondaryText
        }
        Surface(
            shape = RoundedCornerShape(InUCarRadius.small),
            color = InUCarPalette.pressed,
            contentColor = tint,
        ) {
            // The badge states the signed change and the number of months it
            // covers.
            Text(
                pluralStringResource(
                    R.plurals.garage_valuation_change,
                    history.size,
                    sign + value,
                    history.size,
                ),
                Modifier.padding(
                    horizontal = InUCarSpacing.s,
                    vertical = InUCarSpacing.xs,
                ),
                style = InUCarType.stamp,
            )
        }
        // Reached only when changePercent is set. The chart reads the first and last months, so in
        // that case history must not be empty.
        ValuationChart(history)
        // Note shown when any month has a thin sample.
        if (history.any { it.thin })
            Text(
                stringResource(R.string.garage_valuation_history_thin),
                // Hidden from accessibility: the chart description already
                // mentions thin months.
                Modifier.clearAndSetSemantics { hideFromAccessibility() },
                style = InUCarType.label,
            )
        }
    }
}

/** Sample-quality note paired with an attention icon and readable text. */
@Composable
private fun ValuationSampleNote(note: Int) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(InUCarRadius.small),
        color = InUCarPalette.warning.copy(alpha = 0.1f),
    ) {
        Row(
            Modifier.padding(InUCarSpacing.m),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                painterResource(R.drawable.spravochniki_warning),
                null,
                Modifier.size(InUCarSpacing.l),
                tint = InUCarPalette.warning,
            )
            Text(
                stringResource(note),
                color = InUCarPalette.secondaryText,
                style = InUCarType.label,
            )
        }
    }
}

/** Price chart with scale labels and month labels. */
@Composable
private fun ValuationChart(history: List<ClassicMarketMonth>) {
    val language = currentAppLanguage()
    // first() and last() throw on an empty list, as do maxOf and minOf below.
    val first = history.first()
    val last = history.last()
    // Accessible summary: the two endpoint months and their prices.
    val summary = stringResource(
        R.string.garage_valuation_chart_summary,
        first.month.valuationMonth(language),
        first.price.valuationRubles(),
        last.month.valuationMonth(language),
        last.price.valuationRubles(),
    ).let {
        // The thin-month phrase wraps the endpoint summary. This is why the note under the chart
        // is hidden from accessibility.
        if (history.any { month -> month.thin })
            stringResource(R.string.garage_dossier_chart_thin_summary, it)
        else it
    }
    val fontScale = LocalDensity.current.fontScale
    // The threshold of 1.35 is the same one used by valuationChartHeight and by the spread's
    // one-per-row layout. If it changes in one place, the three layouts stop switching together.
    val stacked = fontScale >= InUCarLayout.verticalFontScale
    // Taller plot at large font scales.
    val plotHeight = valuationChartHeight(fontScale).dp
    // Scale labels for the highest and the lowest price.
    val topLabel = valuationScaleLabel(history.maxOf { it.price })
    val bottomLabel = valuationScaleLabel(history.minOf { it.price })
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .testTag("inucar-market-valuation-chart")
            .clearAndSetSemantics { contentDescription = summary },
    ) {
        // Side-by-side labels are kept unless the font is large and the screen is also narrow.
        if (stacked && maxWidth < InUCarLayout.entryMinimumWidth) {
            // Narrow screen with large text: the scale labels go above and
            // below the plot.
            Column(verticalArrangement = Arrangement.Top) {
                Text(topLabel, style = InUCarType.label)
                ValuationPlot(history, plotHeight, Modifier.fillMaxWidth())
                Text(bottomLabel, style = InUCarType.label)
                ValuationMonths(history, language)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    ValuationPlot(history, plotHeight, Modifier.fillMaxWidth())
                    ValuationMonths(history, language)
                }
                // This column matches the plot's height and uses SpaceBetween, so the top and
                // bottom labels line up with the plot's top and bottom edges.
                Column(
                    Modifier.height(plotHeight),
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(topLabel, style = InUCarType.label)
                    Text(bottomLabel, style = InUCarType.label)
                }
            }
        }
    }
}

/** Scale label: millions from one million up, rubles below. */
@Composable
private fun valuationScaleLabel(price: Long): String =
    if (price >= 1_000_000L) {
        // BigDecimal.valueOf(price, 6) is price × 10⁻⁶. For example, 2_450_000 becomes 2.450000
        // millions, which is then printed with one decimal.
        val language = currentAppLanguage()
        stringResource(
            R.string.garage_dossier_market_millions,
            language.decimal(BigDecimal.valueOf(price, 6), 1),
        )
    } else price.valuationRubles()

@Composable
private fun ValuationPlot(
    history: List<ClassicMarketMonth>,
    height: Dp,
    modifier: Modifier,
) {
    val accent = InUCarPalette.gold
    val rule = InUCarPalette.separator
    val cutout = InUCarPalette.elevated
    // A height of 0 maps to the bottom guide line and 1 to the top one, as the y formula below
    // shows.
    val heights = marketChartHeights(history.map { it.price })
    Canvas(modifier.height(height)) {
        // Inset so the edge points are not clipped by the canvas bounds.
        val inset = 6.dp.toPx()
        val lower = size.height - inset
        val span = (size.width - inset * 2).coerceAtLeast(0f)
        // Points are spread evenly across the span. With 5 months and a 400 px span they fall 100
        // px apart, starting at the inset.
        val points = heights.mapIndexed { index, percent ->
            Offset(
                x = inset + span * index / (heights.lastIndex),
                y = lower - (lower - inset) * percent.toFloat(),
            )
        }
        // Three guide lines at the top, middle and bottom, drawn beneath the
        // fill.
        for (y in listOf(inset, center.y, lower))
            drawLine(rule, Offset(inset, y), Offset(inset + span, y), strokeWidth = 1.dp.toPx())
        // The fill runs down to the canvas bottom rather than to the lower guide, so it also
        // covers the inset strip beneath the lowest point.
        val path = Path().apply {
            moveTo(points.first().x, size.height)
            points.forEach { lineTo(it.x, it.y) }
            lineTo(points.last().x, size.height)
            close()
        }
        drawPath(
            path,
            Brush.verticalGradient(
                listOf(accent.copy(alpha = 0.22f), accent.copy(alpha = 0.01f)),
            ),
        )
        // Segments are drawn after the fill and before the dots, so the dots sit on top of the
        // line.
        points.zipWithNext { a, b ->
            drawLine(
                accent,
                a,
                b,
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Thin months are drawn as open dots, the others as filled dots.
        points.forEachIndexed { index, point ->
            if (history[index].thin) {
                // The disc in the background colour hides the line under a thin month before its
                // ring is drawn, which leaves the dot open.
                drawCircle(cutout, radius = 4.5f.dp.toPx(), center = point)
                drawCircle(
                    accent,
                    radius = 4.5f.dp.toPx(),
                    center = point,
                    style = Stroke(width = 1.5f.dp.toPx()),
                )
            } else {
                drawCircle(accent, radius = 3.dp.toPx(), center = point)
            }
        }
    }
}

/** Month labels under the chart, one per group of months that fits the width. */
@Composable
private fun ValuationMonths(history: List<ClassicMarketMonth>, language: AppLanguage) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // As many label columns as fit at 34 dp each, scaled with the font.
        val total = (maxWidth / (34 * LocalDensity.current.fontScale)).value.toInt().coerceAtLeast(1)
        // For 12 months in 10 columns the stride is ceil(1.2) = 2, which gives 6 labels. An empty
        // history would give a stride of 0, which step rejects, so history must hold at least one
        // month.
        val stride = ceil(history.size.toDouble() / total).toInt()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            for (start in history.indices step stride) {
                // Each label names the first month of its group and is
                // weighted by the number of months in the group.
                val cells = minOf(stride, history.size - start)
                // Only the month is labelled, not the year.
                val month = history[start].month.month
                Text(
                    language.threeLetterMonth(month),
                    Modifier.weight(cells.toFloat()),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/** Plot height in dp: taller from a font scale of 1.35 up. */
fun valuationChartHeight(fontScale: Float): Int =
    if (fontScale >= InUCarLayout.verticalFontScale) 200 else 160

/*
 * Builds the monthly finance report screen: a picker over the last six months, a profit card
 * comparing the month before, a twelve-month bar and line chart, an expense breakdown by article,
 * and PDF and CSV export buttons. The selected month is kept as saveable text and drives the rest.
 * It fixes the twelve chart months, and their studioFinanceSummary results feed both the chart and
 * the cards: the last summary is the current month and the one before it is the comparison.
 * ReportChartScale turns those summaries into round axis ticks and vertical positions for the
 * Canvas drawing. Exports and the loading state go through the shared StudioWorkspaceState.
 */
package ru.rennono.inucar.feature.studiowork

import android.icu.text.CompactDecimalFormat
import android.icu.util.ULocale
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import androidx.compose.foundation.layout.heightIn
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Number of months offered in the picker, ending at the current month.
 */
private const val ReportMonthCount = 6
/**
 * Number of months the chart shows, always ending at the selected month, so picking the oldest
 * picker month still gives a full year of bars.
 */
private const val ReportChartMonthCount = 12
/**
 * Series colors by position: revenue bars, expense bars, then the profit line; the legend and the
 * chart both index this list.
 */
private val reportSeriesColors = listOf(InUCarPalette.gold, InUCarPalette.warning, InUCarPalette.primaryText)

/**
 * Six colors cycled through by expense article; the first two are the revenue and expense series
 * colors.
 */
private val reportArticleColors = reportSeriesColors.take(2) + listOf(
    InUCarPalette.success,
    InUCarPalette.primaryText.copy(alpha = .72f),
    InUCarPalette.goldDeep,
    InUCarPalette.danger
)

/**
 * Summaries are recomputed only when the chart months or the operation list change; all month
 * arithmetic starts from the device's current month.
 */
@Composable
fun StudioReportScreen(book: StudioBook, state: StudioWorkspaceState) {
    // Read on every composition, so crossing into a new month moves the picker window and the
    // remembered lists follow it.
    val today = YearMonth.now()
    val months = remember(today) { reportMonthsEndingAt(today, ReportMonthCount) }
    // Kept as the ISO text of YearMonth so it survives configuration changes and process death
    // without a custom saver.
    var storedMonth by rememberSaveable { mutableStateOf(today.toString()) }
    // A saved month that has left the six-month window, for example after the calendar moves on,
    // falls back to the current month instead of a month the picker cannot select.
    val month = YearMonth.parse(storedMonth).takeIf(months::contains) ?: today
    val chartMonths = remember(month) { reportMonthsEndingAt(month, ReportChartMonthCount) }
    // One summary per chart month, oldest first, so history has the same length and order as
    // chartMonths.
    val history = remember(chartMonths, book.operations) {
        chartMonths.map { studioFinanceSummary(book.operations, it) }
    }
    // chartMonths ends at the selected month, so the last summary is that month and the one before
    // it is the previous month; twelve entries make the lastIndex - 1 lookup valid.
    val current = history.last()
    val previous = history[history.lastIndex - 1]
    // The month that previous covers, used only for the comparison wording.
    val comparisonMonth = month.minusMonths(1)
    val lang = currentAppLanguage()
    val locale = lang.formatLocale
    // Keeps one formatter lambda per language instead of a new lambda on every recomposition.
    val rubles = remember(lang) { { amount: Long -> lang.rubles(amount) } }
    val haptic = LocalHapticFeedback.current
    StudioDashboardPage(Modifier.testTag("studio-report")) {
        Text(
            stringResource(R.string.sw_report_title, month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)),
            style = InUCarType.title,
            modifier = Modifier.semantics { heading() }
        )
        Text(
            stringResource(R.string.sw_report_compare_month, reportComparisonMonth(comparisonMonth, lang, instrumental = true)),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support
        )
        // The callback stores the month as text; the new value flows back through the parse above
        // on the next composition.
        ReportMonthPicker(
            months = months,
            selectedMonth = month,
            locale = locale,
            onMonthChange = {
                haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                storedMonth = it.toString()
            }
        )
        ReportProfit(current, previous, comparisonMonth, lang, rubles)
        StudioDashboardCard {
            Text(
                stringResource(R.string.sw_report_chart_title),
                style = InUCarType.heading,
                modifier = Modifier.semantics { heading() }
            )
            ReportLegend()
            StudioReportChart(
                months = chartMonths,
                history = history,
                selectedMonth = month,
                locale = locale,
                rubles = rubles
            )
        }
        ReportBreakdown(book, month, current, previous, rubles)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Buttons stack one per row when the width is below the entry minimum or the font
            // scale reaches the vertical threshold; otherwise they share a row, each taking half
            // through weight.
            val stacked = maxWidth < InUCarLayout.entryMinimumWidth ||
                    LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                maxItemsInEachRow = if (stacked) 1 else 2
            ) {
                InUCarButton(
                    stringResource(R.string.sw_report_pdf),
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        // true is passed from the PDF button and false from the CSV button; both
                        // export the selected month.
                        state.exportReport(month, true)
                    },
                    enabled = !state.busy,
                    style = InUCarButtonStyle.Secondary,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("studio-report-pdf")
                )
                InUCarButton(
                    stringResource(R.string.sw_report_csv),
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        state.exportReport(month, false)
                    },
                    enabled = !state.busy,
                    style = InUCarButtonStyle.Secondary,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("studio-report-csv")
                )
            }
        }
        // Both export buttons are disabled while busy, and the loading state appears under them.
        if (state.busy) InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
    }
}

/**
 * Lists count consecutive months ending at month, oldest first: count 3 gives month minus two,
 * month minus one, month. A count of zero or less gives an empty list.
 */
fun reportMonthsEndingAt(month: YearMonth, count: Int): List<YearMonth> =
    (count - 1 downTo 0).map { month.minusMonths(it.toLong()) }

/**
 * Returns the month name inserted into the comparison strings. For Russian the list is chosen by
 * instrumental and indexed by monthValue - 1, so month 1 maps to the first entry; other languages
 * get language.monthName whatever instrumental is.
 */
fun reportComparisonMonth(
    month: YearMonth,
    language: AppLanguage,
    instrumental: Boolean
): String = when (language) {
    // Russian phrasing needs the month in the instrumental or dative case.
    AppLanguage.Russian -> (
        if (instrumental) listOf(
            "январём", "февралём", "мартом", "апрелем", "маем", "июнем",
            "июлем", "августом", "сентябрём", "октябрём", "ноябрём", "декабрём"
        ) else listOf(
            "январю", "февралю", "марту", "апрелю", "маю", "июню",
            "июлю", "августу", "сентябрю", "октябрю", "ноябрю", "декабрю"
        )
    )[month.monthValue - 1]
    else -> language.monthName(month.month)
}

/**
 * Shows the months as a horizontally scrolling row of chips; which chip is selected comes only
 * from the caller's selectedMonth, and taps go to onMonthChange.
 */
@Composable
private fun ReportMonthPicker(
    months: List<YearMonth>,
    selectedMonth: YearMonth,
    locale: Locale,
    onMonthChange: (YearMonth) -> Unit
) {
    // The initial index is used only when the state is first created, so later selection changes
    // do not scroll the row. The caller always passes a month from months, so indexOf does not
    // give -1 here.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = months.indexOf(selectedMonth))
    LazyRow(
        state = state,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
    ) {
        // Keys by the month text so chips keep their identity when the window shifts; the test tag
        // swaps the dash for an underscore.
        items(months, key = { it.toString() }) { month ->
            InUCarChip(
                label = month.month.getDisplayName(TextStyle.SHORT_STANDALONE, locale),
                selected = month == selectedMonth,
                onClick = { onMonthChange(month) },
                modifier = Modifier.testTag("studio-report-month-${month.toString().replace('-', '_')}")
            )
        }
    }
}

/**
 * Wraps FilterChip with a minimum height of the layout's touch target.
 */
@Composable
private fun InUCarChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier.heightIn(min = InUCarLayout.minimumTarget),
    )
}

// The value axis of the chart: round ticks that take in zero and every revenue, expense and
// profit of the months, with room for a loss below zero.
private class ReportChartScale(history: List<StudioFinanceSummary>) {
    /**
     * Tick values from bottom to top, one step apart; the chart draws a grid line and a label for
     * each.
     */
    val ticks: List<Double>
    /**
     * Rounded ends of the axis, both multiples of the step; top stays above bottom because high is
     * kept above low.
     */
    private val top: Double
    private val bottom: Double

    init {
        val values = history.flatMap { listOf(it.revenue, it.expenses, it.profit) }.map(Long::toDouble)
        // Both ends take in zero, so the zero line is always inside the axis; an empty history
        // gives 0 at both ends.
        val low = minOf(0.0, values.minOrNull() ?: 0.0)
        // With zero included, low equals high only when every value is zero or there are none;
        // high then becomes low + 1, so the range and the log10 below stay positive.
        val high = maxOf(0.0, values.maxOrNull() ?: 0.0).let { if (it == low) low + 1.0 else it }
        // About four steps of 1, 2 or 5 times a power of ten: 0..9 000 gives steps of 5 000.
        val rough = (high - low) / 4
        // Largest power of ten not above rough: a rough of 3 750 gives 1 000.
        val magnitude = 10.0.pow(floor(log10(rough)))
        // First of 1, 2, 5 or 10 times that power that reaches rough; with 10 in the list one
        // always does. Low -3 000 and high 12 000 give rough 3 750 and step 5 000.
        val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.first { it >= rough }
        // Continuing that example, bottom is floor(-0.6) × 5 000 = -5 000 and top is ceil(2.4) × 5
        // 000 = 15 000.
        bottom = floor(low / step) * step
        top = ceil(high / step) * step
        // That gives ticks -5 000, 0, 5 000, 10 000 and 15 000; the half-step margin keeps the top
        // tick despite floating-point drift in the repeated additions.
        ticks = generateSequence(bottom) { it + step }.takeWhile { it <= top + step / 2 }.toList()
    }

    /**
     * Gives 0 at top and 1 at bottom; in the example the zero tick sits 15 000 / 20 000 = 0.75
     * from the top.
     */
    fun fractionFromTop(value: Double): Float = ((top - value) / (top - bottom)).toFloat()
}

/**
 * Shows the month's profit and its change against the previous month, plus the margin as both text
 * and a ring.
 */
@Composable
private fun ReportProfit(
    current: StudioFinanceSummary,
    previous: StudioFinanceSummary,
    comparisonMonth: YearMonth,
    language: AppLanguage,
    rubles: (Long) -> String
) {
    // Grows the ring with larger fonts but never shrinks it below its base size when the font
    // scale is under 1.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    StudioDashboardCard {
        Text(
            stringResource(R.string.sw_finance_profit),
            style = InUCarType.heading,
            modifier = Modifier.semantics { heading() }
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                Text(
                    rubles(current.profit),
                    color = if (current.profit >= 0) InUCarPalette.gold else InUCarPalette.warning,
                    style = InUCarType.dataLarge,
                    modifier = Modifier.testTag("studio-report-profit")
                )
                // The comparison line appears only when studioPercent returns a value; the ruble
                // difference and the percent both get a leading plus when positive.
                val compared = studioPercent(current.profit - previous.profit, previous.profit)
                if (compared != null) {
                    Text(
                        stringResource(
                            R.string.sw_report_compare_value,
                            signedRubles(current.profit - previous.profit, rubles),
                            signedRubles(compared.toLong()) { "$it%" },
                            reportComparisonMonth(comparisonMonth, language, instrumental = false)
                        ),
                        color = if (current.profit >= previous.profit) {
                            InUCarPalette.success
                        } else {
                            InUCarPalette.warning
                        },
                        style = InUCarType.support
                    )
                }
                // The margin text appears only when the summary has a margin.
                current.margin?.let {
                    Text(
                        stringResource(R.string.sw_report_margin, it),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support
                    )
                }
            }
            // The ring and its labels are hidden from accessibility; the margin is read from the
            // text line beside it when present.
            Box(
                Modifier
                    .size(InUCarLayout.minimumTarget * 1.75f * fontScale)
                    .clearAndSetSemantics { hideFromAccessibility() },
                contentAlignment = Alignment.Center
            ) {
                // Negative margins show an empty ring and margins over 100 a full one; a missing
                // margin counts as zero.
                CircularProgressIndicator(
                    progress = { (current.margin ?: 0).coerceIn(0, 100) / 100f },
                    modifier = Modifier.matchParentSize(),
                    color = InUCarPalette.gold,
                    trackColor = InUCarPalette.separator
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A missing margin shows a dash, and only a negative margin turns the figure
                    // warning-colored.
                    Text(
                        current.margin?.let { stringResource(R.string.sw_percent, it) } ?: "—",
                        color = if ((current.margin ?: 0) < 0) {
                            InUCarPalette.warning
                        } else {
                            InUCarPalette.primaryText
                        },
                        style = InUCarType.dataSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        stringResource(R.string.sw_finance_margin),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Prefixes a plus only for positive amounts; zero and negative amounts pass through as the
 * formatter returns them.
 */
private fun signedRubles(amount: Long, format: (Long) -> String): String {
    val value = format(amount)
    return if (amount > 0) "+$value" else value
}

/**
 * Pairs legend labels by position with the series colors, so the localized string's parts must run
 * revenue, expenses, profit to match the chart.
 */
@Composable
private fun ReportLegend() {
    // The split limit equals the number of colors, so a label can never index past
    // reportSeriesColors.
    val labels = stringResource(R.string.sw_report_chart_legend)
        .split(" · ", limit = reportSeriesColors.size)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        labels.forEachIndexed { index, label ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(InUCarSpacing.s).background(reportSeriesColors[index], CircleShape))
                Text(label, color = InUCarPalette.secondaryText, style = InUCarType.label)
            }
        }
    }
}

/**
 * Draws the chart. Each month gets a revenue bar and an expense bar from the zero line. A profit
 * line runs through the month centers, with a dot on the selected month. The value axis is on the
 * left and month initials are below.
 */
@Composable
private fun StudioReportChart(
    months: List<YearMonth>,
    history: List<StudioFinanceSummary>,
    selectedMonth: YearMonth,
    locale: Locale,
    rubles: (Long) -> String
) {
    // Screen readers get one sentence per month joined by semicolons, since the Canvas itself has
    // no readable content.
    val description = stringResource(
        R.string.sw_report_chart_accessibility,
        history.mapIndexed { index, item ->
            stringResource(
                R.string.sw_report_chart_item,
                studioMonthName(months[index], locale),
                rubles(item.revenue),
                rubles(item.expenses),
                rubles(item.profit)
            )
        }.joinToString("; ")
    )
    // Rebuilt only when the summaries change.
    val scale = remember(history) { ReportChartScale(history) }
    val textMeasurer = rememberTextMeasurer()
    // Compact short axis labels with at most one fraction digit, recreated only when the locale
    // changes.
    val axisFormat = remember(locale) {
        CompactDecimalFormat.getInstance(
            ULocale.forLocale(locale),
            CompactDecimalFormat.CompactStyle.SHORT
        ).apply { maximumFractionDigits = 1 }
    }
    val axisStyle = InUCarType.dataSmall.copy(color = InUCarPalette.secondaryText)
    // Measured before drawing so the axis width and tick inset can be sized from the widest and
    // tallest label.
    val axisLabels = scale.ticks.map { value ->
        textMeasurer.measure(
            AnnotatedString(axisFormat.format(value.toDouble())),
            axisStyle
        )
    }
    // Only the first letter of each month name is drawn, in gold for the selected month.
    val dateLabels = months.map {
        textMeasurer.measure(
            AnnotatedString(studioMonthName(it, locale).take(1)),
            axisStyle.copy(
                color = if (it == selectedMonth) {
                    InUCarPalette.gold
                } else {
                    InUCarPalette.secondaryText
                }
            )
        )
    }
    // Widest axis label plus a small gap; the plot starts at this offset.
    val axisWidth = with(LocalDensity.current) {
        axisLabels.maxOf { it.size.width }.toDp() + InUCarSpacing.s
    }
    val labelHeight = with(LocalDensity.current) {
        dateLabels.maxOf { it.size.height }.toDp() + InUCarSpacing.xs
    }
    // Narrowest width per month that keeps the initials apart.
    val slotWidth = with(LocalDensity.current) {
        dateLabels.maxOf { it.size.width }.toDp() + InUCarSpacing.xs
    }
    // Half of the tallest axis label, so the top and bottom tick labels are not clipped.
    val tickInset = with(LocalDensity.current) {
        axisLabels.maxOf { it.size.height }.toDp() / 2
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Uses the full width when it suffices; otherwise the canvas grows to fit every slot and
        // scrolls, and reverse scrolling starts at the right end, where the selected month is.
        val chartWidth = maxOf(maxWidth, slotWidth * months.size + axisWidth)
        Box(Modifier.horizontalScroll(rememberScrollState(), reverseScrolling = true)) {
            Canvas(
                Modifier
                    .width(chartWidth)
                    .height(180.dp + tickInset * 2 + labelHeight)
                    .testTag("studio-report-chart")
                    .semantics { contentDescription = description }
            ) {
                val leftAxis = axisWidth.toPx()
                val top = tickInset.toPx()
                // The fixed 180 dp plot sits between a tick inset at the top and one at the
                // bottom, above the month labels.
                val plotHeight = size.height - top * 2 - labelHeight.toPx()
                // Each month gets an equal group; history and months have the same length, so
                // their indexes match.
                val groupWidth = (size.width - leftAxis) / history.size
                // Maps a value to a pixel y through the scale, with larger values higher up.
                fun yFor(value: Double): Float =
                    top + scale.fractionFromTop(value) * plotHeight

                // Bars grow from this line, up for positive values and down for negative ones.
                val zeroY = yFor(0.0)
                val gridDash = PathEffect.dashPathEffect(
                    floatArrayOf(3.dp.toPx(), 4.dp.toPx())
                )
                scale.ticks.forEachIndexed { index, value ->
                    val label = axisLabels[index]
                    val y = yFor(value)
                    // The tick equal to zero is drawn solid in the high-contrast border color; the
                    // others are dashed.
                    val axisColor = if (value == 0.0) {
                        InUCarPalette.highContrastBorder
                    } else {
                        InUCarPalette.border
                    }
                    drawLine(
                        axisColor,
                        Offset(leftAxis, y),
                        Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = if (value == 0.0) null else gridDash
                    )
                    // Right-aligned to the plot edge with the same gap that axisWidth adds, and
                    // vertically centered on the tick.
                    drawText(
                        label,
                        topLeft = Offset(
                            leftAxis - InUCarSpacing.s.toPx() - label.size.width,
                            y - label.size.height / 2f
                        )
                    )
                }
                val line = Path()
                history.forEachIndexed { index, item ->
                    val center = leftAxis + groupWidth * (index + .5f)
                    // Two bars of 32 % each fill 64 % of the group, revenue left of center and
                    // expenses right of it.
                    val barWidth = groupWidth * .32f
                    val selected = months[index] == selectedMonth
                    // Months other than the selected one are dimmed to 45 % opacity.
                    val opacity = if (selected) 1f else .45f
                    val incomeY = yFor(item.revenue.toDouble())
                    val expenseY = yFor(item.expenses.toDouble())
                    // minOf and abs let the bar start at whichever of zero or the value is higher,
                    // so a negative value draws below the zero line.
                    drawRect(
                        reportSeriesColors[0],
                        Offset(center - barWidth, minOf(zeroY, incomeY)),
                        Size(barWidth, abs(zeroY - incomeY)),
                        alpha = opacity
                    )
                    drawRect(
                        reportSeriesColors[1],
                        Offset(center, minOf(zeroY, expenseY)),
                        Size(barWidth, abs(zeroY - expenseY)),
                        alpha = opacity
                    )
                    val y = yFor(item.profit.toDouble())
                    // The first month starts the profit path and each later one extends it, so the
                    // line runs left to right through the group centers.
                    if (index == 0) line.moveTo(center, y) else line.lineTo(center, y)
                    val label = dateLabels[index]
                    drawText(
                        label,
                        topLeft = Offset(
                            center - label.size.width / 2f,
                            size.height - labelHeight.toPx()
                        )
                    )
                }
                // Drawn after all the bars so the profit line lies on top of them.
                drawPath(
                    line,
                    reportSeriesColors[2],
                    style = Stroke(
                        width = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
                // chartMonths ends at selectedMonth, so this is the last index and the dot marks
                // the rightmost month.
                val selectedIndex = months.indexOf(selectedMonth)
                drawCircle(
                    reportSeriesColors[2],
                    InUCarSpacing.xs.toPx(),
                    Offset(
                        leftAxis + groupWidth * (selectedIndex + .5f),
                        yFor(history[selectedIndex].profit.toDouble())
                    )
                )
            }
        }
    }
}

/**
 * Lists the month's revenue with its change, then each expense article with its amount, share and
 * bar, then the expense total and the profit.
 */
@Composable
private fun ReportBreakdown(
    book: StudioBook,
    month: YearMonth,
    current: StudioFinanceSummary,
    previous: StudioFinanceSummary,
    rubles: (Long) -> String
) {
    val noArticle = stringResource(R.string.sw_finance_no_article)
    // Keeps only articles with a positive amount; the localized no-article label is part of the
    // key, so a language change rebuilds the list.
    val articles = remember(book, month, noArticle) {
        studioExpenseArticles(book, month, noArticle).filter { it.second > 0 }
    }
    // Shares come from studioLargestShares and are read by the same index as articles.
    val percents = remember(articles) { studioLargestShares(articles.map { it.second }) }
    StudioDashboardCard {
        ReportFigure(R.string.sw_finance_revenue, rubles(current.revenue)) {
            // The percent change appears only when studioPercent returns a value, with a plus only
            // when positive; zero is colored as a gain.
            studioPercent(current.revenue - previous.revenue, previous.revenue)?.let {
                Text(
                    "${if (it > 0) "+" else ""}${stringResource(R.string.sw_percent, it)}",
                    color = if (it >= 0) {
                        InUCarPalette.success
                    } else {
                        InUCarPalette.warning
                    },
                    style = InUCarType.dataSmall
                )
            }
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
        ) {
            Text(
                stringResource(R.string.sw_report_articles_title),
                style = InUCarType.heading,
                modifier = Modifier.semantics { heading() }
            )
            // The share column header appears only when there are articles to show.
            if (articles.isNotEmpty()) {
                Text(
                    stringResource(R.string.sw_report_share),
                    style = InUCarType.stamp
                )
            }
        }
        if (articles.isEmpty()) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.sw_report_no_expense)
            )
        }
        // Colors cycle through the six article colors by position, so a seventh article reuses the
        // first color.
        articles.forEachIndexed { index, (article, amount) ->
            val color = reportArticleColors[index % reportArticleColors.size]
            HorizontalDivider(color = InUCarPalette.separator)
            // Each row merges its texts into one accessibility node; the bar below it is hidden,
            // since the share is already read out.
            FlowRow(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(InUCarSpacing.s).background(color, CircleShape))
                    Text(article, style = InUCarType.body)
                }
                Text(rubles(amount), style = InUCarType.dataSmall)
                Text(
                    stringResource(R.string.sw_percent, percents[index]),
                    color = InUCarPalette.gold,
                    style = InUCarType.dataMedium
                )
            }
            LinearProgressIndicator(
                progress = { percents[index] / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics { hideFromAccessibility() },
                color = color,
                trackColor = InUCarPalette.separator
            )
        }
        HorizontalDivider(color = InUCarPalette.separator)
        ReportFigure(R.string.sw_report_expenses_total, rubles(current.expenses))
        ReportFigure(R.string.sw_finance_profit, rubles(current.profit), InUCarPalette.gold)
    }
}

/**
 * Renders a figure labeled from a string resource id, with an optional extra slot after the value,
 * merged into one accessibility node.
 */
@Composable
private fun ReportFigure(
    label: Int,
    value: String,
    color: Color = InUCarPalette.primaryText,
    extra: @Composable () -> Unit = {}
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        modifier = Modifier.semantics(mergeDescendants = true) {}
    ) {
        Text(stringResource(label), style = InUCarType.heading)
        Text(value, color = color, style = InUCarType.dataMedium)
        extra()
    }
}

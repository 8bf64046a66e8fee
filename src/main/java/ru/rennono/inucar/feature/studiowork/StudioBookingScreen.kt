/*
 * Draws a studio's booking calendar from a `StudioBook`: a week/month toggle, a month grid tinted
 * by how busy each day is, a weekly load chart, and booking rows that open an order when tapped.
 * `StudioBookingScreen` holds the selected day, the shown month and the view mode in saveable
 * state, and rebuilds a `StudioBookingSelection` from them on every composition. It passes each
 * day's events from `StudioBookingCalendar` down to the private cell, header, row and chart
 * composables. The previous and next arrows call `browse`, which rewrites both the day and the
 * month; tapping a cell or a day header calls `select`, which changes only the day. The layout is
 * two columns on wide screens with normal text, and one column otherwise.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Formats the abbreviated weekday, the unpadded day of month and the full month name in the given
 * locale. It then title-cases only the first character, so locales whose weekday abbreviations
 * start in lowercase still begin with a capital.
 */
fun studioDayTitle(day: LocalDate, locale: Locale): String {
    val title = day.format(DateTimeFormatter.ofPattern("EEE, d MMMM", locale))
    return title.replaceFirstChar { it.titlecase(locale) }
}

/**
 * Shows the booking calendar for `book`. `onNew` runs from the add button, which is enabled only
 * when `editable` is true. `onOrder` receives the id of a tapped booking's order.
 */
@Composable
fun StudioBookingScreen(
    book: StudioBook,
    editable: Boolean,
    onNew: () -> Unit,
    onOrder: (String) -> Unit,
) {
    // Read again on every composition instead of being remembered, so the highlighted day follows
    // the clock on the next recomposition.
    val today = LocalDate.now()
    var selectedDay by rememberSaveable { mutableStateOf(today.toString()) }
    var shownMonth by rememberSaveable { mutableStateOf(YearMonth.from(today).toString()) }
    // true while the month calendar is shown, false for the week list
    var monthView by rememberSaveable { mutableStateOf(true) }
    // Rebuilt on each composition from the two saved strings, so `shiftWeek`, `shiftMonth` and the
    // comparisons below always see the current state.
    val selection = StudioBookingSelection(LocalDate.parse(selectedDay), YearMonth.parse(shownMonth))
    // Only the first configured locale is used for weekday and month names.
    val locale = LocalContext.current.resources.configuration.locales[0]
    val haptics = LocalHapticFeedback.current
    // The calendar index is rebuilt only when `book.orders` changes; other recompositions reuse
    // it.
    val calendar = remember(book.orders) { StudioBookingCalendar(book.orders) }
    // The days of the week around the selected day. They feed the grid's column headers, the week
    // switcher title, the load chart and the week list. The grid header labels come from this list
    // in order, so it must start on the same weekday as each 7-cell row of `monthCells` for the
    // columns to line up.
    val weekDays = calendar.week(selection.day)
    val monthCells = remember(selection.month) { studioMonthCells(selection.month) }
    // The busiest day's event count in the shown month, falling back to 0 when there are no dated
    // cells. Each cell's heat level is computed against this maximum.
    val maxEvents = monthCells.filterNotNull().maxOfOrNull { calendar.events(it).size } ?: 0

    // `direction` is -1 or 1 from a switcher arrow. Both saved fields are written from the shifted
    // selection, so whichever day and month the shift yields become the state together.
    fun browse(direction: Long, byMonth: Boolean) {
        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        val next = if (byMonth) selection.shiftMonth(direction) else selection.shiftWeek(direction)
        selectedDay = next.day.toString()
        shownMonth = next.month.toString()
    }

    // Re-tapping the already selected day returns early, with no haptic tick and no state write.
    // The shown month is left unchanged even if the day belongs to another month.
    fun select(day: LocalDate) {
        if (day == selection.day) return
        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        selectedDay = day.toString()
    }

    StudioOrderPage(
        contentMaxWidth = InUCarLayout.tableThreshold,
    ) {
        // Each chip ticks only when it actually changes the mode, so tapping the active chip stays
        // silent.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            FilterChip(
                selected = !monthView,
                onClick = {
                    if (monthView) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    monthView = false
                },
                label = { Text(stringResource(R.string.sw_book_week)) },
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
            )
            FilterChip(
                selected = monthView,
                onClick = {
                    if (!monthView) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    monthView = true
                },
                label = { Text(stringResource(R.string.sw_book_month)) },
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
            )
        }
        // Shared by two layouts. In the narrow layout `monthGrid` shows it in week mode. In the
        // wide layout `weekSelector` shows it, because the calendar column there always shows the
        // month.
        val weekSwitcher: @Composable () -> Unit = {
            StudioCard {
                // Uses the first and last entries of `weekDays`, so the week must not be empty or
                // `first()` throws.
                val interval = stringResource(
                    R.string.sw_week_interval,
                    studioDayTitle(weekDays.first().day, locale),
                    studioDayTitle(weekDays.last().day, locale),
                )
                StudioBookingSwitcher(
                    title = interval,
                    previousDescription = stringResource(R.string.sw_previous_week),
                    nextDescription = stringResource(R.string.sw_next_week),
                    onShift = { browse(it, byMonth = false) },
                )
            }
        }
        // `showCalendar` is false only in the narrow layout in week mode; there the week switcher
        // takes the calendar's place. The week-load card and the add button appear in every case.
        val monthGrid: @Composable (Boolean) -> Unit = { showCalendar ->
            if (showCalendar) {
                StudioCard {
                    // The month/year pattern comes from a string resource, so each translation
                    // decides its own order of month and year.
                    val monthTitle = selection.month
                        .format(DateTimeFormatter.ofPattern(stringResource(R.string.sw_book_month_format), locale))
                        .replaceFirstChar { it.titlecase(locale) }
                    StudioBookingSwitcher(
                        title = monthTitle,
                        previousDescription = stringResource(R.string.sw_previous_month),
                        nextDescription = stringResource(R.string.sw_next_month),
                        onShift = { browse(it, byMonth = true) },
                    )
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Seven day columns with six gaps between them
                        val minTarget = InUCarLayout.minimumTarget * 7.0f +
                            InUCarSpacing.xs * 6.0f
                        // Scrolling is used only when large text meets a width below seven minimum
                        // targets plus six gaps. For example, if the target were 48 dp and the gap
                        // 4 dp, the grid would need 360 dp. In every other case the cells shrink
                        // to fit.
                        val needsScroll =
                            LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale && maxWidth < minTarget
                        Column(
                            Modifier
                                .then(
                                    if (needsScroll) {
                                        // `horizontalScroll` leaves the width unbounded, so a
                                        // fixed width is set here to give the rows' `fillMaxWidth`
                                        // and `weight(1f)` a finite width to divide.
                                        Modifier.horizontalScroll(rememberScrollState()).width(minTarget)
                                    } else {
                                        Modifier.fillMaxWidth()
                                    },
                                ),
                            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                            ) {
                                // The weekday names are hidden from accessibility because each day
                                // cell's description already names its date.
                                weekDays.forEach { weekDay ->
                                    val name = weekDay.day.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
                                        .replaceFirstChar { it.titlecase(locale) }
                                    Text(
                                        name,
                                        Modifier.weight(1f).clearAndSetSemantics { hideFromAccessibility() },
                                        color = InUCarPalette.secondaryText,
                                        textAlign = TextAlign.Center,
                                        style = InUCarType.label,
                                    )
                                }
                            }
                            // Each chunk of seven becomes one row. A null slot becomes a weighted
                            // `Spacer`, so dated cells keep their column.
                            monthCells.chunked(7).forEach { week ->
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    week.forEach { day ->
                                        if (day == null) {
                                            Spacer(Modifier.weight(1f))
                                        } else {
                                            // Events are looked up per cell and wrapped with the
                                            // date into a `StudioBookingDay` for the cell.
                                            val events = calendar.events(day)
                                            // The heat level is derived from this day's count
                                            // against the month maximum `maxEvents`.
                                            StudioBookingDayCell(
                                                StudioBookingDay(day, events),
                                                locale, today, selection.day,
                                                studioCalendarHeat(events.size, maxEvents),
                                                Modifier.weight(1f),
                                                { select(day) },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Explains the dot colours used in the cells: intake first, delivery second.
                    StudioBookingLegend()
                }
            } else {
                weekSwitcher()
            }
            StudioCard {
                StudioHeading(R.string.sw_week_load)
                StudioWeekLoad(weekDays, selection.day, selection.day == today)
                // The occupied-day count is shown together with the week length and a percentage.
                // The percentage falls back to 0 when `studioPercent` returns null.
                val occupied = studioOccupiedDays(weekDays)
                Text(
                    stringResource(
                        R.string.sw_booking_occupied,
                        occupied, weekDays.size,
                        studioPercent(occupied.toLong(), weekDays.size.toLong()) ?: 0,
                    ),
                )
            }
            val add = stringResource(R.string.sw_book_on_day, studioDayTitle(selection.day, locale))
            InUCarButton(
                text = stringResource(R.string.sw_booking_add),
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    onNew()
                },
                modifier = Modifier.semantics { contentDescription = add },
                enabled = editable,
            )
        }
        // In month view only the selected day is listed, with a static header. In week view every
        // day of the week is listed, with a header that selects it. `showWeekSwitcher` is true
        // only in the wide layout.
        val weekSelector: @Composable (Boolean) -> Unit = { showWeekSwitcher ->
            if (showWeekSwitcher && !monthView) {
                weekSwitcher()
            }
            val days = if (monthView) listOf(
                StudioBookingDay(selection.day, calendar.events(selection.day)),
            ) else weekDays
            days.forEach { day ->
                StudioCard {
                    // Passing null for `onSelect` in month view turns the header into a plain
                    // heading instead of a button.
                    StudioBookingDayHeader(
                        day = day,
                        locale = locale,
                        daySelected = day.day == selection.day,
                        onSelect = if (monthView) null else ({ select(day.day) }),
                    )
                    // An empty state is shown for a day without events; otherwise one row is shown
                    // for each event.
                    if (day.events.isEmpty()) {
                        InUCarState(
                            InUCarStateKind.Empty,
                            stringResource(R.string.sw_no_bookings),
                        )
                    }
                    day.events.forEach { StudioBookingRow(book, it, onOrder) }
                }
            }
        }
        // Measures the available width to choose between two columns and one column.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Two columns need both at least `wideThreshold` of width and a font scale below
            // `verticalFontScale`. Large text always gives one column.
            val sideBySide = maxWidth >= InUCarLayout.wideThreshold &&
                LocalDensity.current.fontScale < InUCarLayout.verticalFontScale
            if (sideBySide) {
                Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l)) {
                    // In two columns the month calendar is always drawn, whatever `monthView` is.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    ) { monthGrid(true) }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    ) { weekSelector(true) }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                    // In one column the grid follows the chip choice. `weekSelector(false)` then
                    // skips the switcher, which `monthGrid` has already drawn in week mode.
                    monthGrid(monthView)
                    weekSelector(false)
                }
            }
        }
    }
}

/**
 * One tappable day in the month grid. The selected day is filled gold, overriding the heat tint.
 * Today gets a gold-shade border only when it is not selected.
 */
@Composable
private fun StudioBookingDayCell(
    day: StudioBookingDay,
    locale: Locale,
    today: LocalDate,
    selectedDay: LocalDate,
    heat: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val selected = day.day == selectedDay
    val current = day.day == today
    val hasIntake = day.intakes > 0
    val hasDelivery = day.deliveries > 0
    val dayAccess = studioBookingDayAccess(day, locale)
    // Today's description is wrapped in the highlighted-day string, so screen readers announce
    // which cell is today.
    val access = if (current) stringResource(R.string.sw_week_highlighted, dayAccess) else dayAccess
    // The `Surface` carries all of the cell's semantics: the description and the selected state.
    // The content below is hidden from accessibility to avoid reading it twice.
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = InUCarLayout.minimumTarget)
            .semantics { contentDescription = access; this.selected = selected },
        shape = RoundedCornerShape(InUCarRadius.small),
        color = if (selected) InUCarPalette.gold else studioBookingHeatFill(heat),
        contentColor = when {
            selected -> InUCarPalette.onAccent
            current -> InUCarPalette.goldLight
            else -> InUCarPalette.primaryText
        },
        border = if (current && !selected) BorderStroke(1.dp, InUCarPalette.goldShade) else null,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .clearAndSetSemantics { hideFromAccessibility() },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                day.day.dayOfMonth.toString(), textAlign = TextAlign.Center,
                style = InUCarType.dataSmall,
            )
            // This row has a fixed height of `xs`, so cells with and without dots keep the same
            // height.
            Row(
                Modifier.height(InUCarSpacing.xs),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasIntake) {
                    // On the selected gold fill the dot switches to `onAccent`, because the intake
                    // colour is also gold and would disappear.
                    Box(
                        Modifier.size(InUCarSpacing.xs)
                            .background(
                                if (selected) InUCarPalette.onAccent else studioBookingKindColor(false),
                                CircleShape,
                            ),
                    )
                }
                if (hasDelivery) {
                    Box(
                        Modifier.size(InUCarSpacing.xs)
                            .background(
                                if (selected) InUCarPalette.onAccent else studioBookingKindColor(true),
                                CircleShape,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Title of a day in the booking list, with a count badge when the day has events. With `onSelect`
 * null it is a static heading; otherwise it is a full-width button marked selected for the chosen
 * day.
 */
@Composable
private fun StudioBookingDayHeader(
    day: StudioBookingDay,
    locale: Locale,
    daySelected: Boolean,
    onSelect: (() -> Unit)?,
) {
    val title = studioDayTitle(day.day, locale)
    val access = studioBookingDayAccess(day, locale)
    val content: @Composable () -> Unit = {
        FlowRow(
            Modifier.clearAndSetSemantics { hideFromAccessibility() },
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            Text(title, Modifier.align(Alignment.CenterVertically), style = InUCarType.heading)
            if (day.events.isNotEmpty()) {
                Text(
                    day.events.size.toString(),
                    Modifier.background(
                        if (daySelected) InUCarPalette.separator else InUCarPalette.raised,
                        CircleShape,
                    ).padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
                    color = if (daySelected) InUCarPalette.goldLight else InUCarPalette.secondaryText,
                    style = InUCarType.dataSmall,
                )
            }
        }
    }
    if (onSelect == null) {
        // The static variant still announces the full day summary and is marked as a heading for
        // screen-reader navigation.
        Box(Modifier.semantics { contentDescription = access; heading() }, contentAlignment = Alignment.TopStart) {
            content()
        }
    } else {
        TextButton(
            onClick = onSelect,
            modifier = Modifier.fillMaxWidth()
                .semantics { contentDescription = access; heading(); selected = daySelected },
            shape = RoundedCornerShape(InUCarRadius.small),
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (daySelected) {
                    InUCarPalette.gold
                } else {
                    InUCarPalette.primaryText
                },
            ),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
        }
    }
}

/**
 * Builds the day summary read by screen readers from the formatted date and the day's intake and
 * delivery counts. The cells, headers and load columns all share it.
 */
@Composable
private fun studioBookingDayAccess(day: StudioBookingDay, locale: Locale): String =
    stringResource(
        R.string.sw_week_day_load,
        studioDayTitle(day.day, locale), day.intakes, day.deliveries,
    )

@Composable
private fun StudioBookingLegend() {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        StudioBookingLegendKind(false)
        StudioBookingLegendKind(true)
    }
}

/**
 * One legend entry. Its dot uses size `s`, larger than the `xs` dots in the grid cells.
 */
@Composable
internal fun StudioBookingLegendKind(delivery: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(InUCarSpacing.s).background(studioBookingKindColor(delivery), CircleShape))
        Text(
            stringResource(if (delivery) R.string.sw_delivery else R.string.sw_intake),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
    }
}

/**
 * One booking as a tappable tile. A missing client shows the deleted-client label, and a blank
 * name shows the unnamed-client label. The car is left out when it is missing or its title is
 * blank. The remaining parts are joined with " · ".
 */
@Composable
fun StudioBookingRow(book: StudioBook, event: StudioBookingEvent, onOrder: (String) -> Unit) {
    val order = event.order
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val type = stringResource(if (event.isDelivery) R.string.sw_delivery else R.string.sw_intake)
    val clientEntry = book.client(order.clientID)
    val client = if (clientEntry == null) {
        stringResource(R.string.sw_client_deleted)
    } else {
        clientEntry.name.trim().ifEmpty { stringResource(R.string.sw_unnamed_client) }
    }
    val car = book.car(order.carID)?.title?.takeIf { it.isNotBlank() }
    val kind = studioBookingKindColor(event.isDelivery)
    StudioOrderTile({
        // The tap first ticks, then passes the order id to `onOrder`.
        haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
        onOrder(order.id)
    }) {
        // `IntrinsicSize.Min` gives the row a definite height, so the colour stripe's
        // `fillMaxHeight` matches the text column.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            Box(
                Modifier.fillMaxHeight().width(InUCarSpacing.xs).background(kind, CircleShape),
            )
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(
                    stringResource(R.string.sw_booking_row_label, type, context.orderNumber(order)),
                    color = kind, style = InUCarType.dataMedium,
                )
                Text(listOfNotNull(client, car).joinToString(" · "), style = InUCarType.heading)
                StudioOrderStatusBadge(order.status)
            }
        }
    }
}

// Intakes and deliveries of each day as two bars, scaled to the busiest day of the week; the
// selected day is framed.
@Composable
internal fun StudioWeekLoad(days: List<StudioBookingDay>, selectedDay: LocalDate, selectedIsToday: Boolean) {
    val locale = LocalContext.current.resources.configuration.locales[0]
    // The divisor is coerced to at least 1, and an empty list also gives 1, so the bar-height
    // division never divides by zero. For example, if the busiest day has 4 events, a day with 1
    // intake gets a 12 dp intake bar.
    val busiest = days.maxOfOrNull { it.events.size }?.coerceAtLeast(1) ?: 1
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        days.forEach { day ->
            val chosen = day.day == selectedDay
            val description = studioBookingDayAccess(day, locale)
            // Each day's column replaces its children's semantics with the shared day summary and
            // adds the selected flag only for the chosen day.
            Column(
                Modifier
                    .weight(1f)
                    .background(if (chosen) InUCarPalette.raised else Color.Transparent, RoundedCornerShape(InUCarRadius.small))
                    .padding(vertical = InUCarSpacing.xs)
                    .clearAndSetSemantics {
                        contentDescription = description
                        if (chosen) selected = true
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                // Bars are bottom-aligned within a fixed 48 dp track; intake comes first, then
                // delivery.
                Row(Modifier.height(48.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                    listOf(false to day.intakes, true to day.deliveries).forEach { (delivery, count) ->
                        Box(
                            Modifier
                                .width(InUCarSpacing.xs)
                                .height(48.dp * count / busiest)
                                .background(studioBookingKindColor(delivery), CircleShape),
                        )
                    }
                }
                // Uses the standalone short weekday form, since the label stands alone. The label
                // turns gold only when the chosen day is also today.
                Text(
                    day.day.dayOfWeek.getDisplayName(TextStyle.SHORT_STANDALONE, locale),
                    color = if (chosen && selectedIsToday) InUCarPalette.gold else InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/**
 * Intakes are gold and deliveries use the success colour. The grid dots, legend, row stripes and
 * load bars all share this mapping.
 */
private fun studioBookingKindColor(delivery: Boolean): Color =
    if (delivery) InUCarPalette.success else InUCarPalette.gold

/**
 * Maps heat levels 1 to 3 to rising gold alpha values. Any other level, 0 included, gives a fully
 * transparent fill.
 */
internal fun studioBookingHeatFill(level: Int): Color = InUCarPalette.gold.copy(
    when (level) { 1 -> 0.08f; 2 -> 0.16f; 3 -> 0.27f; else -> 0f },
)

/**
 * A centred heading between back and forward arrows that call `onShift` with -1 and 1. The icons
 * have no description of their own because each button's semantics carries one. The auto-mirrored
 * icons flip in right-to-left layouts.
 */
@Composable
private fun StudioBookingSwitcher(
    title: String,
    previousDescription: String,
    nextDescription: String,
    onShift: (Long) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = { onShift(-1) }, Modifier.semantics { contentDescription = previousDescription }) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, null)
        }
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            textAlign = TextAlign.Center,
            style = InUCarType.heading,
        )
        IconButton(onClick = { onShift(1) }, Modifier.semantics { contentDescription = nextDescription }) {
            Icon(Icons.AutoMirrored.Outlined.ArrowForward, null)
        }
    }
}

/*
 * Draws the expense feed's parts: period filter chips, a month headline that breaks out service
 * and detailing spending, swipeable expense rows with repeat and remove actions, a toast with
 * undo, and a category-to-icon map. For a row, expenseHorizontalSwipe turns touch drags into pixel
 * offsets measured from the press point. ExpenseSwipeRow shows the card at a live offset while the
 * finger moves, and on release snaps a resting offset to an anchor chosen by expenseSwipeAnchor.
 * Offsets are kept in layout-logical direction and flipped by directionSign, so right-to-left
 * layouts mirror the shelf. The same two actions are also reachable through a dropdown menu and
 * through accessibility custom actions.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import java.time.YearMonth
import kotlin.math.abs
import kotlin.math.roundToInt

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMotion
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.rememberInUCarReduceMotion

@Composable
fun ExpensePeriodChips(
    period: ExpensePeriod,
    month: String,
    onSelect: (ExpensePeriod) -> Unit,
) {
    // The haptic tick only fires when the chosen period differs from the current one, but onSelect
    // is still called when the selected chip is tapped again.
    val haptics = LocalHapticFeedback.current
    val periodText = stringResource(R.string.expenses_period)
    FlowRow(
        modifier = Modifier.semantics { contentDescription = periodText },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        // The chips always appear in this order; the month chip shows the caller's month string
        // rather than a string resource.
        listOf(
            ExpensePeriod.Year to stringResource(R.string.expenses_year),
            ExpensePeriod.Month to month,
            ExpensePeriod.All to stringResource(R.string.expenses_all),
        ).forEach { (value, label) ->
            FilterChip(
                selected = period == value,
                onClick = {
                    if (period != value) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onSelect(value)
                },
                label = { Text(label) },
                colors = expenseFilterChipColors(),
            )
        }
    }
}

@Composable
fun ExpenseMonthHeadline(month: YearMonth, cash: MonthCash) {
    ExpenseCard {
        // The month text is lowercased with the app language's format locale so that it fits
        // inside the sentence.
        val monthText = monthName(month, month).lowercase(currentAppLanguage().formatLocale)
        Text(
            text = stringResource(
                R.string.expenses_month_total,
                monthText,
                ExpenseMoney.rubles(cash.total),
            ),
            style = InUCarType.dataLarge,
            modifier = Modifier.semantics { heading() },
        )
        // The total counted from service and detailing. For example, service 3000 and detailing 0
        // pick the service-only wording, and with daily spending above zero the headline adds
        // "includes" with 3000.
        val delegated = cash.service + cash.detailing
        if (delegated > 0L) {
            val originRes = when {
                cash.service > 0L && cash.detailing > 0L -> R.string.expenses_month_both
                cash.service > 0L -> R.string.expenses_month_service
                else -> R.string.expenses_month_detailing
            }
            val route = stringResource(originRes)
            ExpenseQuiet(
                if (cash.daily == 0L) {
                    stringResource(R.string.expenses_month_only, route)
                } else {
                    stringResource(
                        R.string.expenses_month_includes,
                        route,
                        ExpenseMoney.rubles(delegated),
                    )
                },
            )
        }
    }
}

/**
 * A move counts as horizontal once |dx| reaches the threshold and is more than 1.5 times |dy|.
 * With threshold 24: dx 30, dy 15 passes (30 > 22.5); dx 30, dy 25 fails (30 < 37.5).
 */
internal fun isExpenseHorizontalSwipe(dx: Float, dy: Float, threshold: Float): Boolean =
    abs(dx) >= threshold && abs(dx) > abs(dy) * 1.5f

/**
 * The 88 base scales up with font size, but a fontScale below 1 is treated as 1, and the result is
 * capped at half the row. With row 320 and fontScale 1.3 the result is 114.4; with row 200 it is
 * capped at 100.
 */
internal fun expenseSwipeActionWidth(rowWidth: Float, fontScale: Float): Float =
    (88f * fontScale.coerceAtLeast(1f)).coerceAtMost(rowWidth / 2f)

// Mouse secondary clicks open the context menu; touch drags report the horizontal offset from the press point.
internal fun Modifier.expenseHorizontalSwipe(
    minimumDistance: Dp,
    onDrag: (Float) -> Unit = {},
    onContextMenu: (() -> Unit)? = null,
    onFinished: (Float?) -> Unit,
): Modifier = pointerInput(minimumDistance, onContextMenu != null) {
    // pointerInput only restarts when its keys change, so callers should pass lambdas that read
    // the latest state rather than capture stale values.
    awaitEachGesture {
        // requireUnconsumed = false lets this handler see the press even when another handler has
        // already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Mouse presses never start a swipe. A primary-button press leaves this gesture without
        // consuming anything, so the click is left to other handlers.
        if (down.type == PointerType.Mouse) {
            onContextMenu?.let { open ->
                val buttons = currentEvent.buttons
                val secondary = buttons.isSecondaryPressed ||
                    buttons.isTertiaryPressed ||
                    buttons.isBackPressed
                if (secondary) {
                    down.consume()
                    open()
                    return@awaitEachGesture
                }
            }
            return@awaitEachGesture
        }

        // The minimum distance becomes pixels here and acts as the slop for deciding that the move
        // is horizontal.
        val touchSlopPx = minimumDistance.toPx()
        var totalX = 0f
        var totalY = 0f
        var horizontal = false
        do {
            val event = awaitPointerEvent(PointerEventPass.Main)
            // If the tracked pointer no longer appears in an event, the loop stops and neither
            // callback is called.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // On release, a horizontal gesture reports its total displacement from the press
            // point; any other gesture reports null, which tells the caller to drop the live
            // offset without moving the anchor.
            if (!change.pressed) {
                if (horizontal) {
                    change.consume()
                    onFinished(change.position.x - down.position.x)
                } else {
                    onFinished(null)
                }
                return@awaitEachGesture
            }

            // Per-event deltas are added up, so the direction test looks at the whole path since
            // the press, not just the latest step.
            totalX += change.position.x - change.previousPosition.x
            totalY += change.position.y - change.previousPosition.y
            // Once the gesture is classed as horizontal it stays that way for its rest; consuming
            // the change marks it as handled for other pointer handlers that check consumption.
            if (!horizontal && isExpenseHorizontalSwipe(totalX, totalY, touchSlopPx)) {
                horizontal = true
                change.consume()
            }
            if (horizontal) {
                change.consume()
                // onDrag gets the raw screen-space offset from the press point, not the step since
                // the last event.
                onDrag(change.position.x - down.position.x)
            }
        } while (true)
    }
}

@Composable
fun ExpenseFeedRow(
    expense: Expense,
    onOpen: () -> Unit,
    onRepeat: () -> Unit,
    onRemove: () -> Unit,
) {
    // BoxWithConstraints supplies the row width, which goes in as a dp count and comes back as dp
    // for the action width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val actionWidth = expenseSwipeActionWidth(maxWidth.value, density.fontScale).dp
        ExpenseSwipeRow(expense, actionWidth, onOpen, onRepeat, onRemove)
    }
}

@Composable
private fun ExpenseSwipeRow(
    expense: Expense,
    actionWidth: Dp,
    onOpen: () -> Unit,
    onRepeat: () -> Unit,
    onRemove: () -> Unit,
) {
    // The menu state is keyed on the expense id, so a recycled row for another expense starts with
    // its menu closed.
    var actionsOpen by remember(expense.id) { mutableStateOf(false) }
    // This text labels the repeat action in the shelf, the menu and the accessibility actions.
    val actionUnavailable = stringResource(R.string.expenses_retry)
    val removeLabel = stringResource(R.string.expenses_remove)
    val menuTitle = stringResource(R.string.expenses_actions)
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    val actionWidthPx = with(density) { actionWidth.toPx() }
    // The sign turns screen-space drag deltas into logical offsets: positive means toward the
    // start-side repeat action.
    val directionSign = if (LocalLayoutDirection.current == LayoutDirection.Ltr) 1 else -1
    val reduceMotion = rememberInUCarReduceMotion()
    // logicalOffset is the resting anchor (0, +width or -width). It and liveOffset reset whenever
    // the expense, the width or the layout direction changes, so a stale anchor never outlives a
    // re-layout.
    val logicalOffset = remember(expense.id, actionWidthPx, directionSign) { mutableFloatStateOf(0f) }
    // liveOffset is non-null only while a horizontal drag is in progress.
    val liveOffset = remember(expense.id, actionWidthPx, directionSign) {
        mutableStateOf<Float?>(null)
    }
    val targetOffset = liveOffset.value ?: logicalOffset.floatValue
    // While dragging, the offset snaps so the card follows the finger; after release it animates
    // with the press motion unless reduce-motion is on.
    val offsetAnimation: AnimationSpec<Float> = if (liveOffset.value == null && !reduceMotion) {
        InUCarMotion.press(false)
    } else {
        snap()
    }
    val offset by animateFloatAsState(
        targetValue = targetOffset,
        animationSpec = offsetAnimation,
        label = "expense action shelf",
    )
    // Each action closes the menu and the shelf before calling out, so the row is back at rest
    // whatever the callback does.
    val repeatFromRow = {
        actionsOpen = false
        logicalOffset.floatValue = 0f
        onRepeat()
    }
    val removeFromRow = {
        actionsOpen = false
        logicalOffset.floatValue = 0f
        onRemove()
    }
    // Opening the menu drops any drag in progress and closes the shelf, so the menu never appears
    // over a half-open row.
    val openActions = {
        liveOffset.value = null
        logicalOffset.floatValue = 0f
        actionsOpen = true
    }
    // These wrappers let the gesture handler, which only restarts on key changes, always call the
    // latest lambdas.
    val updatedOpenActions by rememberUpdatedState(openActions)
    // The drag adds onto the resting anchor and is clamped to ±1.4 widths. With width 100 in LTR:
    // resting 100 and raw -30 gives 70; resting 100 and raw 80 gives 180, clamped to 140. In RTL,
    // raw -30 from 0 gives +30.
    val onDrag = rememberUpdatedState<(Float) -> Unit> { rawOffset ->
        liveOffset.value = (logicalOffset.floatValue + rawOffset * directionSign)
            .coerceIn(-actionWidthPx * 1.4f, actionWidthPx * 1.4f)
    }
    // A null result (not a horizontal swipe) keeps the anchor and only clears the live offset.
    val onFinished = rememberUpdatedState<(Float?) -> Unit> { finalOffset ->
        finalOffset?.let { delta ->
            val next = expenseSwipeAnchor(
                offset = logicalOffset.floatValue + delta * directionSign,
                actionWidth = actionWidthPx,
            )
            // The tick only fires when the row settles on an open anchor it wasn't already on;
            // closing is silent.
            if (next != 0f && next != logicalOffset.floatValue) {
                haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            }
            logicalOffset.floatValue = next
        }
        liveOffset.value = null
    }
    // A tap on a closed row opens the expense; a tap on an open row only closes the shelf.
    val activateRow = {
        if (logicalOffset.floatValue == 0f) {
            onOpen()
        } else {
            logicalOffset.floatValue = 0f
        }
    }
    val category = stringResource(expense.category.titleId())
    val rowTitle = expense.title()
    val amount = ExpenseMoney.rubles(expense.amount)
    val place = expense.place?.takeIf { it.isNotBlank() }
    // Only fuel rows get the liters, price and odometer line, and it becomes null when none of
    // those values exist.
    val fillingUp = if (expense.category == ExpenseCategory.Fuel) {
        listOfNotNull(
            expense.fuel?.liters?.let { volumeText(it, expense.fuel.grade) },
            expense.pricePerUnit?.let { ExpenseMoney.price(it) },
            expense.odometer?.let { ExpenseMoney.mileage(it) },
        ).joinToString(" · ").ifEmpty { null }
    } else {
        null
    }
    val oneOff = if (expense.oneOff) stringResource(R.string.expenses_one_off) else null
    val repeatedDebit = expense.spread.takeIf { it != ExpenseSpread.None }?.let { spreadText(it, true) }
    val monthlyPrompt = listOfNotNull(oneOff, repeatedDebit).joinToString(" · ").ifEmpty { null }
    // The summary becomes the row's single accessibility description, since the visible column's
    // own semantics are cleared.
    val rowSummary = listOfNotNull(category, amount, place, fillingUp, monthlyPrompt).joinToString(", ")

    Box(
        Modifier
            .fillMaxWidth()
            .clipToBounds()
            .expenseHorizontalSwipe(
                minimumDistance = InUCarSpacing.l,
                onDrag = { onDrag.value(it) },
                onContextMenu = { updatedOpenActions() },
                onFinished = { onFinished.value(it) },
            ),
    ) {
        // The shelf is only composed while the card is displaced: a positive offset reveals repeat
        // at the start, a negative one reveals remove at the end. It is hidden from accessibility
        // because the same actions are custom actions on the card.
        if (offset != 0f) {
            Box(Modifier.matchParentSize().clearAndSetSemantics { hideFromAccessibility() }) {
                if (offset > 0f) {
                    InUCarButton(
                        onClick = repeatFromRow,
                        text = actionUnavailable,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(actionWidth),
                        style = InUCarButtonStyle.Text,
                    )
                } else {
                    TextButton(
                        onClick = removeFromRow,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .width(actionWidth)
                            .heightIn(min = InUCarLayout.minimumTarget),
                        colors = ButtonDefaults.textButtonColors(contentColor = InUCarPalette.danger),
                    ) {
                        Text(removeLabel, style = InUCarType.label)
                    }
                }
            }
        }
        InUCarCard(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset((liveOffset.value ?: offset).roundToInt(), 0) }
                .testTag("inucar-expense-row")
                .semantics(mergeDescendants = true) {
                    contentDescription = rowSummary
                    // Custom actions let screen-reader users repeat or remove the expense without
                    // swiping; returning true reports that the action was handled.
                    customActions = listOf(
                        CustomAccessibilityAction(actionUnavailable) {
                            repeatFromRow()
                            true
                        },
                        CustomAccessibilityAction(removeLabel) {
                            removeFromRow()
                            true
                        },
                    )
                }
                .onPreviewKeyEvent { event ->
                    // Menu key or Shift+F10 opens the row actions.
                    if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                    // Only key-up is handled, so key-down events for these keys pass through
                    // unhandled.
                    val menuShortcut =
                        event.key == Key.Menu || (event.key == Key.F10 && event.isShiftPressed)
                    if (menuShortcut) {
                        updatedOpenActions()
                        true
                    } else {
                        false
                    }
                }
                .combinedClickable(
                    role = Role.Button,
                    onLongClickLabel = menuTitle,
                    onLongClick = { updatedOpenActions() },
                    onClick = activateRow,
                ),
        ) {
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = InUCarLayout.minimumTarget),
            ) {
                // The amount moves below the title when the row is narrower than the entry minimum
                // or the font scale reaches the vertical threshold.
                val vertical = maxWidth < InUCarLayout.entryMinimumWidth
                val verticalAmount = vertical || LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clearAndSetSemantics { },
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(categoryIcon(expense.category)),
                            null,
                            Modifier.size(InUCarSpacing.xxl),
                            tint = InUCarPalette.secondaryText,
                        )
                        Text(rowTitle, Modifier.weight(1f), style = InUCarType.heading)
                        if (!verticalAmount) {
                            Text(amount, style = InUCarType.dataMedium)
                        }
                    }
                    if (verticalAmount) {
                        Text(amount, style = InUCarType.dataMedium)
                    }
                    fillingUp?.let { ExpenseQuiet(it) }
                    monthlyPrompt?.let { ExpenseQuiet(it) }
                }
            }
            // The menu is composed inside the card so it anchors to the row. Both items reuse the
            // row callbacks, which also close the menu.
            DropdownMenu(expanded = actionsOpen, onDismissRequest = { actionsOpen = false }) {
                DropdownMenuItem(
                    text = { Text(actionUnavailable) },
                    onClick = repeatFromRow,
                )
                DropdownMenuItem(
                    text = { Text(removeLabel, color = InUCarPalette.danger) },
                    onClick = removeFromRow,
                )
            }
        }
    }
}

/**
 * The row snaps open once it has passed half the action width. With width 100: 50 opens to 100, 49
 * returns to 0, and -60 opens to -100.
 */
internal fun expenseSwipeAnchor(offset: Float, actionWidth: Float): Float = when {
    offset >= actionWidth / 2f -> actionWidth
    offset <= -actionWidth / 2f -> -actionWidth
    else -> 0f
}

@Composable
fun ExpenseToast(
    expense: Expense,
    rate: Long?,
    before: Long?,
    fuelAverage: Double?,
    onUndo: () -> Unit,
) {
    // The rate line gets a trend arrow only when a previous rate exists and differs from it. For
    // example, rate 120 after 100 appends "↑" and the formatted 20; equal rates or a missing
    // previous rate add nothing.
    val normLine = rate?.let {
        val delta = before?.let { previous -> it - previous }?.takeIf { value -> value != 0L }
        val trend = delta?.let { value ->
            " ${if (value > 0L) "↑" else "↓"}${ExpenseMoney.rateNumber(abs(value))}"
        }
        ExpenseMoney.rate(it) + (trend ?: "")
    }
    InUCarCard {
        // The polite live region makes screen readers announce the toast text without moving
        // focus.
        Column(
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                listOfNotNull(
                    ExpenseMoney.rubles(expense.amount),
                    expense.fuel?.liters?.let { volumeText(it, expense.fuel.grade) },
                    fuelAverage?.let { ExpenseMoney.consumption(it) },
                    normLine,
                ).joinToString(" · "),
                style = InUCarType.dataMedium,
            )
            InUCarButton(
                text = stringResource(R.string.expenses_undo),
                onClick = onUndo,
                style = InUCarButtonStyle.Text,
            )
        }
    }
}

/**
 * The when has no else branch, so a new category needs its own icon entry here before the code
 * compiles.
 */
internal fun categoryIcon(category: ExpenseCategory): Int = when (category) {
    ExpenseCategory.Fuel -> R.drawable.rashody_fuel
    ExpenseCategory.Wash -> R.drawable.rashody_wash
    ExpenseCategory.Tires -> R.drawable.rashody_tires
    ExpenseCategory.Parking -> R.drawable.rashody_parking
    ExpenseCategory.Toll -> R.drawable.rashody_toll
    ExpenseCategory.Insurance -> R.drawable.rashody_insurance
    ExpenseCategory.Tax -> R.drawable.rashody_tax
    ExpenseCategory.Fine -> R.drawable.rashody_fine
    ExpenseCategory.Repair -> R.drawable.rashody_repair
    ExpenseCategory.Supplies -> R.drawable.rashody_supplies
    ExpenseCategory.Storage -> R.drawable.rashody_storage
    ExpenseCategory.Other -> R.drawable.rashody_other
}

/*
 * Draws a month-by-month bar chart inside a card, where tapping a bar picks that month. The
 * amounts are turned into bar fractions by ownershipBarFractions, and the columns are laid out in
 * a horizontally scrolling row. Taps are reported through onSelect. The caller owns the selection
 * and passes it back as selected, which decides which bar is drawn at full strength.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseHeading
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.ownershipMonthAndYear
import ru.rennono.inucar.feature.expenses.shortExpenseMonth
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Bar corner shape, built once at file level so every bar shares the same instance.
 */
private val OwnershipScaleShape = RoundedCornerShape(InUCarSpacing.xs)

// The month selector: a horizontally scrolling row with one selectable bar per month,
// sized by its share of the amounts.
@Composable
internal fun OwnershipMonths(
    months: List<Pair<YearMonth, Long>>,
    selected: YearMonth?,
    onSelect: (YearMonth) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // Recomputed only when the months list changes. The fractions are read by position, so they
    // must line up one-to-one with months.
    val fractions = remember(months) { ownershipBarFractions(months.map { it.second }) }
    // Taller bars when the font is scaled up.
    val barHeight = if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) {
        // The bar height and the fraction combine to size a bar, so changing these heights scales
        // every bar in proportion.
        160.dp
    } else {
        120.dp
    }
    OwnershipCard {
        ExpenseHeading(stringResource(R.string.expenses_months_title))
        ExpenseQuiet(stringResource(R.string.expenses_months_hint))
        // Supplies maxWidth for the column width calculation. For n months, n − 1 gaps of xs are
        // taken out first, and the rest is split evenly. For example, 12 months on 300dp give
        // (300dp − 11×xs) / 12 per column, raised to minimumTarget if smaller.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each column gets an equal share of the width, but never less than
            // the minimum touch target; the row scrolls when they do not fit.
            val columnWidth = ((maxWidth - InUCarSpacing.xs * (months.size - 1)) / months.size)
                .coerceAtLeast(InUCarLayout.minimumTarget)
            // The scroll state starts at the left edge, so on narrow screens the earliest months
            // in the list are shown first.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                // The index ties each month to its entry in fractions, and the pair gives the
                // month and its amount.
                months.forEachIndexed { index, (month, amount) ->
                    val isSelected = month == selected
                    // The spoken description combines the month-and-year text with the amount
                    // formatted as rubles.
                    val label = stringResource(
                        R.string.expenses_field_voice,
                        ownershipMonthAndYear(month),
                        ExpenseMoney.rubles(amount),
                    )
                    // The width is set before the padding, so the padding eats into the column
                    // rather than adding to it. The padding comes after selectable, so the padded
                    // area still responds to taps. The haptic tick fires before onSelect, which
                    // means the feedback happens even if the caller ignores the tap.
                    Column(
                        modifier = Modifier
                            .width(columnWidth)
                            // The whole cell is the tap target.
                            .selectable(
                                selected = isSelected,
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                    onSelect(month)
                                },
                                role = Role.Button,
                            )
                            .semantics { contentDescription = label }
                            .padding(horizontal = InUCarSpacing.xs),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The fixed-height box with bottom alignment gives all bars a common
                        // baseline, so they grow upward. A fraction of 0.5 with a 120dp box gives
                        // a 60dp bar. A fraction of 0.01 gives 1.2dp, which is raised to the 2dp
                        // floor.
                        Box(Modifier.height(barHeight), contentAlignment = Alignment.BottomCenter) {
                            // The bar's height is the month's share, never thinner than 2dp.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(
                                        (fractions[index].toFloat() * barHeight)
                                            .coerceAtLeast(2.dp),
                                    )
                                    .background(
                                        InUCarPalette.gold.copy(alpha = if (isSelected) 1f else 0.28f),
                                        OwnershipScaleShape,
                                    ),
                            )
                        }
                        // Shows the short month name under each bar, centred within the column
                        // width.
                        Text(
                            text = shortExpenseMonth(month),
                            // The cell's own description already carries the month and
                            // the amount; the label is a picture of it for sighted eyes.
                            modifier = Modifier.clearAndSetSemantics { },
                            style = InUCarType.label,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

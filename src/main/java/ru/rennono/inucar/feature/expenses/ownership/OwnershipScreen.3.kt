/*
 * Renders two pieces of an ownership expenses report with Compose: a total whose layout adapts to
 * the available width and font scale, and a rate readout that falls back to a hint when the report
 * has no rate yet. Both format numbers through ExpenseMoney and end with an ExpenseQuiet note.
 * Neither keeps state, so each recomposes only from its arguments.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Shows a label and an amount side by side, or stacked when the width is narrow
// or the font scale is large, followed by a quiet note.
@Composable
internal fun OwnershipTotal(
    label: Int,
    amount: Long,
    note: Int,
    emphasized: Boolean,
) {
    val labelText = stringResource(label)
    val value = ExpenseMoney.rubles(amount)
    // Only the amount follows emphasized; the label stays secondary in both layouts.
    val color = if (emphasized) InUCarPalette.primaryText else InUCarPalette.secondaryText
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Either condition alone forces stacking, so even a wide screen stacks once the font scale
        // reaches the threshold.
        val stacked = maxWidth < InUCarLayout.entryMinimumWidth ||
            LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
        // Merging descendants lets accessibility services read the label, amount and note as one
        // item.
        Column(
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            if (stacked) {
                Text(
                    text = labelText,
                    style = InUCarType.support,
                    color = InUCarPalette.secondaryText,
                )
                Text(
                    text = value,
                    style = InUCarType.dataMedium,
                    color = color,
                )
            } else {
                // Each text takes an equal half of the row and they share a baseline, so the
                // end-aligned amount lines up with the label despite their different styles.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = labelText,
                        style = InUCarType.support,
                        color = InUCarPalette.secondaryText,
                        modifier = Modifier.weight(1f).alignByBaseline(),
                    )
                    Text(
                        text = value,
                        style = InUCarType.dataMedium,
                        color = color,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f).alignByBaseline(),
                    )
                }
            }
            ExpenseQuiet(text = stringResource(note))
        }
    }
}

// Shows the rate when it is known; otherwise tells how much mileage or how many
// days are still needed before it can be calculated.
@Composable
internal fun OwnershipRate(report: OwnershipReport) {
    val rate = report.rate
    if (rate == null) {
        val kilometers = report.kilometersLeft
        // Zero or negative kilometres are treated like unknown, which leaves room for the days
        // branch.
        val missingFromMileage = if (kilometers != null && kilometers > 0) {
            // Thin spaces in the formatted mileage become narrow no-break spaces, so the figure
            // does not wrap apart inside the sentence.
            ExpenseMoney.mileage(kilometers).replace('\u2009', '\u202f')
        } else {
            null
        }
        val days = report.daysLeft
        // Days are used only when mileage gave nothing: kilometersLeft 0 with daysLeft 5 gives the
        // plural days text, while 300 km with 5 days shows only the mileage.
        val missingFromDays = if (missingFromMileage == null && days != null && days > 0) {
            pluralStringResource(R.plurals.expenses_days, days, days)
        } else {
            null
        }
        val more = missingFromMileage ?: missingFromDays
        val text = if (more != null) {
            stringResource(R.string.expenses_early_more, more)
        } else {
            // With no positive remaining figure, the generic early message is shown instead.
            stringResource(R.string.expenses_early)
        }
        ExpenseQuiet(text = text)
    } else {
        Text(
            text = ExpenseMoney.rate(rate),
            style = InUCarType.dataLarge,
            color = InUCarPalette.gold,
        )
        // The label sits under the large gold rate.
        ExpenseQuiet(text = stringResource(R.string.expenses_rate_label))
    }
}

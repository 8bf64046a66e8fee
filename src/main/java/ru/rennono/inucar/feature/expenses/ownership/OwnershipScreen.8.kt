/*
 * Renders two blocks of the expenses screen: a card showing how fuel spending moved, split into
 * price, volume and an optional appetite part, and a column of quiet caveat notes under an
 * ownership report. The notes combine a coverage summary from the calculator with report and
 * calculator fields, and each note shows only when its condition holds.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseHeading
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.ExpenseWindow

@Composable
internal fun OwnershipSwing(swing: FuelSwing) {
    OwnershipCard {
        ExpenseHeading(stringResource(R.string.expenses_swing))
        // The sign picks the up or down text while abs supplies the amount, so a price of -300
        // shows the down text with 300; zero counts as up.
        Text(
            stringResource(
                if (swing.price >= 0) R.string.expenses_swing_price_up else R.string.expenses_swing_price_down,
                ExpenseMoney.rubles(abs(swing.price)),
            )
        )
        Text(
            stringResource(
                if (swing.volume >= 0) R.string.expenses_swing_volume_up else R.string.expenses_swing_volume_down,
                ExpenseMoney.rubles(abs(swing.volume)),
            )
        )
        // The appetite line is left out entirely when appetite is null.
        swing.appetite?.let { appetite ->
            Text(
                stringResource(
                    if (appetite >= 0) R.string.expenses_swing_appetite_up else R.string.expenses_swing_appetite_down,
                    ExpenseMoney.rubles(abs(appetite)),
                )
            )
        }
        ExpenseQuiet(stringResource(R.string.expenses_swing_basis))
    }
}

@Composable
internal fun OwnershipNotes(
    calculator: OwnershipCalculator,
    report: OwnershipReport,
    window: ExpenseWindow?,
) {
    // Coverage is recomputed only when the calculator or window changes, not on every
    // recomposition.
    val coverage = remember(calculator, window) { calculator.coverage(window) }
    // The history note is hidden only when both the days and the kilometres have run out.
    if ((report.daysLeft ?: 1) > 0 || (report.kilometersLeft ?: 0) > 0) {
        // A null daysLeft counts as time remaining, so the note shows, while a null kilometersLeft
        // counts as none left.
        ExpenseQuiet(stringResource(R.string.expenses_history_note))
    }
    // Share is a fraction: 0.55 shows as 55, and 0.6 or more hides the note.
    if (coverage.share < 0.6) {
        ExpenseQuiet(stringResource(R.string.expenses_coverage, (coverage.share * 100).roundToInt()))
    }
    // The records check guards the division; 4 missing of 10 gives 0.4, above 0.3, so the note
    // appears.
    if (coverage.records > 0 && coverage.missing.toDouble() / coverage.records > 0.3) {
        ExpenseQuiet(
            stringResource(
                R.string.expenses_missing_odometer,
                pluralStringResource(R.plurals.expenses_missing_records, coverage.missing, coverage.missing),
            )
        )
    }
    // Missing both insurance and tax yields one combined note rather than two.
    val fixedMissingNote = when {
        !coverage.insurance && !coverage.tax -> R.string.expenses_no_insurance_tax
        !coverage.insurance -> R.string.expenses_no_insurance
        !coverage.tax -> R.string.expenses_no_tax
        else -> null
    }
    if (fixedMissingNote != null) {
        ExpenseQuiet(stringResource(fixedMissingNote))
    }
    if (calculator.thinEstimate) ExpenseQuiet(stringResource(R.string.expenses_market_thin))
    if (calculator.oneOff) ExpenseQuiet(stringResource(R.string.expenses_ownership_one_off))
}

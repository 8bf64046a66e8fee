/*
 * Renders the ownership cost cards: a breakdown card listing each cost line with its amount, an
 * optional per-distance rate and a share bar, and a lifetime card with totals, the largest line
 * and a year comparison. Both composables read the same OwnershipAmounts and OwnershipCalculator.
 * costLines supplies the lines, while the calculator's thinEstimate, snapshot, zone and yearDelta
 * add depreciation context. A separate helper scales a list of amounts into bar fractions against
 * the largest one.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseHeading
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.dateText
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun OwnershipLines(amounts: OwnershipAmounts, calculator: OwnershipCalculator) {
    val lines = amounts.costLines()
    // With no cost lines, the breakdown card is not drawn at all.
    if (lines.isEmpty()) return
    // Only positive amounts form the share denominator, so a negative line neither shrinks the
    // total nor gets a bar; amounts 600, 400 and -200 give a total of 1000 and shares of 0.6, 0.4
    // and 0.
    val positiveTotal = lines.filter { it.amount > 0L }.sumOf { it.amount }
    OwnershipCard {
        ExpenseHeading(stringResource(R.string.expenses_lines))
        for (line in lines) {
            // A thin depreciation estimate is shown muted and without a per-distance rate.
            val thin = line.title == R.string.expenses_depreciation && calculator.thinEstimate
            // This check avoids dividing by zero when no line is positive.
            val share = if (positiveTotal <= 0L || line.amount <= 0L) 0.0 else line.amount.toDouble() / positiveTotal
            val perMonth = ExpenseMoney.rubles(line.amount)
            // The rate is the amount divided by the distance, rounded to a whole number; 15000
            // over 1200 is 12.5, which becomes 13. It is skipped when the distance is missing or
            // zero, the line is thin, or the amount is not positive.
            val perKm = amounts.distance
                ?.takeIf { it > 0 && !thin && line.amount > 0L }
                ?.let { ExpenseMoney.rate((line.amount.toDouble() / it).roundToLong()) }
            // When there is no rate, only the amount remains and no separator is added.
            val summary = listOfNotNull(perMonth, perKm).joinToString(" · ")
            Text(stringResource(line.title), style = InUCarType.heading)
            Text(
                summary,
                color = if (thin) InUCarPalette.secondaryText else InUCarPalette.primaryText,
                style = InUCarType.dataMedium,
            )
            if (share > 0.0) {
                // The rounded percentage, for example 60 for a share of 0.6, is used only as the
                // bar's accessibility description.
                val shareText = stringResource(R.string.expenses_share, (share * 100).roundToInt())
                LinearProgressIndicator(
                    progress = { share.toFloat() },
                    color = if (thin) InUCarPalette.highContrastBorder else InUCarPalette.gold,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = shareText },
                )
            }
            if (line.title == R.string.expenses_depreciation) {
                calculator.snapshot?.let { snapshot ->
                    val date = dateText(snapshot.capturedAt.atZone(calculator.zone).toLocalDate(), false)
                    // A positive analog count is worked into the basis text through a plural
                    // resource; otherwise, only the date is shown.
                    val basis = if (snapshot.analogCount > 0) {
                        stringResource(
                            R.string.expenses_market_basis_with_count,
                            pluralStringResource(
                                R.plurals.expenses_analogs,
                                snapshot.analogCount,
                                snapshot.analogCount,
                            ),
                            date,
                        )
                    } else {
                        stringResource(R.string.expenses_market_basis, date)
                    }
                    ExpenseQuiet(basis)
                }
                // A negative depreciation amount is shown as market growth, with its sign flipped
                // to give a positive sum.
                if (line.amount < 0L) {
                    ExpenseQuiet(
                        stringResource(
                            R.string.expenses_market_growth,
                            ExpenseMoney.rubles(-line.amount),
                        ),
                    )
                }
            }
            line.source?.let { source -> ExpenseQuiet(stringResource(source)) }
        }
    }
}

@Composable
internal fun OwnershipLifetime(amounts: OwnershipAmounts, calculator: OwnershipCalculator) {
    OwnershipCard {
        ExpenseHeading(stringResource(R.string.expenses_lifetime))
        Text(
            stringResource(R.string.expenses_lifetime_total, ExpenseMoney.rubles(amounts.total)),
            style = InUCarType.dataMedium,
        )
        amounts.distance?.let { distance ->
            Text(
                stringResource(R.string.expenses_lifetime_distance, ExpenseMoney.mileage(distance)),
                style = InUCarType.dataMedium,
            )
        }
        // Only the largest positive line is named; on a tie, maxByOrNull keeps the first one, and
        // if no line is positive, nothing is shown.
        amounts.costLines()
            .filter { it.amount > 0L }
            .maxByOrNull { it.amount }
            ?.let { line ->
                ExpenseQuiet(
                    stringResource(
                        R.string.expenses_lifetime_top,
                        stringResource(line.title),
                        ExpenseMoney.rubles(line.amount),
                    ),
                )
            }
        // Keyed on the calculator instance, so yearDelta runs again only when the calculator
        // changes; a null delta hides the comparison.
        remember(calculator) { calculator.yearDelta() }?.let { delta ->
            ExpenseQuiet(
                when {
                    delta > 0L -> stringResource(R.string.expenses_year_more, ExpenseMoney.rubles(delta))
                    delta < 0L -> stringResource(R.string.expenses_year_less, ExpenseMoney.rubles(-delta))
                    else -> stringResource(R.string.expenses_year_same)
                },
            )
        }
    }
}

// Scales each amount against the largest one; negative amounts count as zero.
fun ownershipBarFractions(amounts: List<Long>): List<Double> {
    // The denominator is at least 1, so an all-zero or all-negative list yields zeros without
    // dividing by zero; [50, 100, -10] gives [0.5, 1.0, 0.0], and an empty list gives an empty
    // result.
    val denominator = amounts.maxOrNull()?.coerceAtLeast(1L)?.toDouble() ?: 1.0
    return amounts.map { amount -> amount.coerceAtLeast(0L) / denominator }
}

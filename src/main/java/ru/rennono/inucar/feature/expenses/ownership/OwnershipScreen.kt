/*
 * Compose UI for ownership costs: a tappable summary card and a full screen that builds an
 * ownership report from an OwnershipCalculator for an optional selected month. The screen parses
 * the month string, asks the calculator for a window and then a report, and hands everything to
 * ownershipScreenContent. Chained remember keys keep the window and report cached across
 * recompositions.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseHeader
import ru.rennono.inucar.feature.expenses.ExpenseHeading
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
internal fun OwnershipHero(
    report: OwnershipReport,
    onOpen: () -> Unit,
) {
    // The whole card is a single button target that calls onOpen, so child rows need no click
    // handlers of their own.
    InUCarCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            ExpenseHeading(stringResource(R.string.expenses_hero))
            // The mileage row is skipped when either lifetime or its distance is null.
            report.lifetime?.distance?.let {
                OwnershipValue(stringResource(R.string.expenses_hero_mileage), ExpenseMoney.mileage(it))
            }
            // The spent row depends only on lifetime being present, even though the total is read
            // from report.lifetimeTotal.
            if (report.lifetime != null) {
                OwnershipValue(
                    stringResource(R.string.expenses_hero_spent),
                    ExpenseMoney.rubles(report.lifetimeTotal),
                )
            }
            OwnershipRate(report)
            Text(
                stringResource(R.string.expenses_hero_action),
                color = InUCarPalette.gold,
            )
        }
    }
}

/** Форма компактной шкалы. */
private val OwnershipScaleShape = RoundedCornerShape(InUCarSpacing.xs)

@Composable
internal fun OwnershipScreen(
    calculator: OwnershipCalculator,
    month: String?,
    onMonth: (String?) -> Unit,
    loading: Boolean,
    failed: Boolean,
    countsDepreciation: Boolean,
    onDepreciation: (Boolean) -> Unit,
    hasVehicle: Boolean,
    onPurchase: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // The current month comes from the calculator's today rather than the system clock, so both
    // use the same reference date.
    val current = YearMonth.from(calculator.today)
    // A null month means no selection; a non-null value must be in ISO year-month form (yyyy-MM),
    // or YearMonth.parse throws DateTimeParseException.
    val selected = remember(month) { month?.let(YearMonth::parse) }
    // The window is recomputed only when the calculator or the selected month changes, and the
    // report only when the calculator or the window changes.
    val window = remember(calculator, selected) { calculator.ownershipWindow(selected) }
    val report = remember(calculator, window) { calculator.report(window) }
    val amounts = report.amounts

    InUCarWarmCanvas(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            ExpenseHeader(title = stringResource(R.string.expenses_ownership), onBack = onBack)
            // Only the content scrolls, so the header stays fixed above it.
            OwnershipReadingColumn(Modifier.verticalScroll(rememberScrollState())) {
                // Arguments are positional, so their order must match ownershipScreenContent's
                // parameter list exactly.
                ownershipScreenContent(
                    loading, failed, report, amounts, countsDepreciation, onDepreciation, hasVehicle, onPurchase,
                    calculator, window, current, selected, onMonth, onRetry,
                )
            }
        }
    }
}

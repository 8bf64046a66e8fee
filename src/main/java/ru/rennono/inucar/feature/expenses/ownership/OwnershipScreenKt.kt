/*
 * Renders the ownership expense reading as a column that shows a loading, failure or empty card,
 * or else the full report, and then a storage note in every case. The full report stacks a summary
 * card with the period label, rate, paid and accrued totals and any accrued-above-paid gap. Below
 * it come depreciation, trip rates, a twelve-month strip, cost lines, fuel swing, upcoming items,
 * lifetime and notes. All figures come from OwnershipCalculator, and the costlier calculations sit
 * inside remember so they rerun only when their keys change. A month selection leaves through
 * onMonthSelected as the month's text form, and null there means the whole year.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.feature.expenses.ExpensePeriod
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.ExpenseWindow
import ru.rennono.inucar.feature.expenses.ownershipMonthAndYear
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Body of the ownership reading column: loading, failure, empty or the full report,
// always followed by the storage note.
@Composable
internal fun ColumnScope.ownershipScreenContent(
  loading: Boolean,
  failed: Boolean,
  report: OwnershipReport,
  amounts: OwnershipAmounts?,
  depreciationOpen: Boolean,
  onDepreciationChange: (Boolean) -> Unit,
  depreciationEditable: Boolean,
  onDepreciationEdit: () -> Unit,
  calculator: OwnershipCalculator,
  window: ExpenseWindow?,
  anchorMonth: YearMonth,
  selectedMonth: YearMonth?,
  onMonthSelected: (String?) -> Unit,
  onRetry: () -> Unit,
) {
  // Branch order matters: loading wins over failed, and both win over the empty check, so a stale
  // report is never shown while loading or after a failure.
  when {
    loading -> OwnershipCard(`ComposableSingletons$OwnershipScreenKt`.loadingContent)
    failed -> OwnershipCard {
      InUCarState(
        kind = InUCarStateKind.Error,
        title = stringResource(R.string.expenses_load_failure),
        message = stringResource(R.string.expenses_load_body),
        action = InUCarStateAction(
          label = stringResource(R.string.expenses_retry),
          onClick = onRetry,
        ),
      )
    }
    // Counts as empty when there is no lifetime figure at all, or when the lifetime total is zero
    // and there are no cost lines; null amounts also give an empty line list here.
    report.lifetime == null ||
      (
        report.lifetimeTotal == 0L &&
          amounts?.costLines().orEmpty().isEmpty()
      ) -> OwnershipCard(`ComposableSingletons$OwnershipScreenKt`.emptyContent)
    else -> {
      OwnershipCard {
        Text(
          text = stringResource(R.string.expenses_ownership_kicker),
          modifier = Modifier.semantics { heading() },
          color = InUCarPalette.gold,
          style = InUCarType.stamp,
        )
        val month = selectedMonth
        // With no month selected, the label reads as the year. With a month selected, the month
        // and year are shown next to a text button that clears the selection by sending null.
        if (month == null) {
          ExpenseQuiet(stringResource(R.string.expenses_year))
        } else {
          ExpenseQuiet(ownershipMonthAndYear(month))
          InUCarButton(
            text = stringResource(R.string.expenses_year),
            onClick = { onMonthSelected(null) },
            style = InUCarButtonStyle.Text,
          )
        }
        OwnershipRate(report = report)
        OwnershipTotal(
          label = R.string.expenses_paid,
          amount = report.paid,
          note = R.string.expenses_paid_note,
          emphasized = false,
        )
        HorizontalDivider(color = InUCarPalette.separator)
        // Missing amounts count as zero accrued, so the gap check below then finds nothing to
        // show.
        val accrued = amounts?.total ?: 0L
        OwnershipTotal(
          label = R.string.expenses_accrued,
          amount = accrued,
          note = R.string.expenses_accrued_note,
          emphasized = true,
        )
        (accrued - report.paid)
          .takeIf { it > 0L }
          ?.let {
            // This appears only when accrued exceeds paid, showing the difference; accrued 12000
            // and paid 9000 show 3000, while equal or lower accrued shows nothing.
            ExpenseQuiet(
              stringResource(
                R.string.expenses_hidden,
                ExpenseMoney.rubles(it),
              ),
            )
          }
      }

      DepreciationCard(
        state = report.state,
        enabled = depreciationOpen,
        onToggle = onDepreciationChange,
        hasVehicle = depreciationEditable,
        onPurchase = onDepreciationEdit,
      )

      // Recomputed only when the calculator, amounts, window or lifetime change. Without amounts
      // or a window, both rates are null.
      val rates = remember(calculator, amounts, window, report.lifetime) {
        if (amounts != null && window != null) {
          calculator.runningRates(amounts, window, report.lifetime)
        } else {
          OwnershipRates(fixedPerMonth = null, variablePerKm = null)
        }
      }
      OwnershipTrip(rates = rates)

      // Builds twelve month/total pairs, oldest first and ending at anchorMonth; an anchor of
      // March yields April of the prior year through March. The keys leave out selection, so
      // choosing a month does not recompute this.
      val recent = remember(calculator, anchorMonth) {
        (11L downTo 0L).map { months ->
          val month = anchorMonth.minusMonths(months)
          month to calculator.amounts(ExpensePeriod.month(month, calculator.zone)).total
        }
      }
      // The strip is hidden when all twelve totals are zero. Tapping the selected month again
      // clears it through toggleOwnershipMonth.
      if (recent.any { (_, total) -> total != 0L }) {
        OwnershipMonths(
          months = recent,
          selected = selectedMonth,
          onSelect = { month ->
            onMonthSelected(
              toggleOwnershipMonth(selectedMonth, month)?.toString(),
            )
          },
        )
      }

      if (amounts != null) OwnershipLines(amounts = amounts, calculator = calculator)
      // Fuel swing shows only when a window exists and the calculator returns a non-null swing for
      // it.
      window?.let { value ->
        remember(calculator, value) { calculator.fuelSwing(value) }?.let {
          OwnershipSwing(swing = it)
        }
      }
      OwnershipUpcoming(calculator = calculator)
      OwnershipLifetime(amounts = report.lifetime, calculator = calculator)
      OwnershipNotes(
        calculator = calculator,
        report = report,
        window = window,
      )
    }
  }
  // Sits outside the when, so the storage note follows whichever branch was shown.
  ExpenseQuiet(stringResource(R.string.expenses_storage_note))
}

/** The selected month's window, or the whole year when no month is selected. */
fun OwnershipCalculator.ownershipWindow(selected: YearMonth?): ExpenseWindow? =
  selected?.let { ExpensePeriod.month(it, zone) } ?: window(ExpensePeriod.Year)

/** The month the reading is held on, or back to the whole year when [tapped] already is. */
fun toggleOwnershipMonth(
  selected: YearMonth?,
  tapped: YearMonth,
): YearMonth? = if (tapped == selected) null else tapped

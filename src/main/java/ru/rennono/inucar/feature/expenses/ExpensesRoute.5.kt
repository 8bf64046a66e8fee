package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ownership.OwnershipHero
import ru.rennono.inucar.feature.expenses.ownership.OwnershipReport
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Lazy list content of the expenses screen: ownership hero, period chips, month headline,
// load/empty state cards and the per-day sections with their entries.
private fun LazyListScope.addExpenseItems(
    cash: MonthCash?,
    read: ExpenseRead,
    ui: ExpenseSources?,
    ready: Boolean,
    expenses: List<Expense>,
    days: List<ExpenseDay>,
    report: OwnershipReport,
    page: MutableState<ExpensePage>,
    month: YearMonth?,
    period: MutableState<ExpensePeriod>,
    onRetry: () -> Unit,
    quickSheet: MutableState<*>,
    quickCategory: MutableState<*>,
    quickEntry: MutableState<*>,
    quickDetail: MutableState<*>,
    quickReturn: MutableState<*>,
    repository: ExpenseRepository,
    fuel: FuelSummary,
    now: LocalDate,
    detail: MutableState<Expense?>,
    purge: MutableState<Expense?>,
) {
    item {
        OwnershipHero(report, onOpen = { setPage(page, ExpensePage.Ownership) })
    }
    item {
        // month!! throws when month is null, so this list must only be built once a month is
        // known.
        ExpensePeriodChips(periodOf(period), monthName(month!!, month), onChange = { setPeriod(period, it) })
    }
    cash?.let {
        // The headline appears only when month cash is present, and it needs a non-null month too.
        item { ExpenseMonthHeadline(month!!, it) }
    }
    // This error card is added before the state branches, so in the Ready state it sits above the
    // empty card or the day sections rather than replacing them.
    if (read is ExpenseRead.Ready && ui == null && !ready) {
        item {
            ExpenseState(InUCarStateKind.Error, R.string.expenses_load_failure, R.string.expenses_load_body, R.string.expenses_retry, onRetry)
        }
    }
    when (read) {
        ExpenseRead.Loading -> {
            item {
                ExpenseState(InUCarStateKind.Loading, R.string.expenses_loading, R.string.expenses_load_body, null) {}
            }
        }

        ExpenseRead.Failed -> {
            item {
                ExpenseState(InUCarStateKind.Error, R.string.expenses_load_failure, R.string.expenses_load_body, R.string.expenses_retry, onRetry)
            }
        }

        is ExpenseRead.Ready -> {
            if (expenses.isEmpty()) {
                item {
                    ExpenseState(InUCarStateKind.Empty, R.string.expenses_empty, R.string.expenses_empty_body, R.string.expenses_add_first, {
                        // The first-entry action opens the quick sheet preset to the Fuel
                        // category.
                        openQuick(read, report, repository, quickSheet, quickCategory, quickEntry, quickDetail, quickReturn, ExpenseCategory.Fuel)
                    })
                }
            } else {
                item { ExpenseFuelCard(fuel) }
                days.forEach { day ->
                    // Day header: relative label for today/yesterday, otherwise the date, plus the day total.
                    item(key = "day-${day.day}") {
                        FlowRow(
                            Modifier.fillMaxWidth().semantics(mergeDescendants = true) { heading() },
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m, Alignment.Start),
                        ) {
                            // The year is shown only for days outside the current year, so a day
                            // from last year's December still shows its year.
                            Text(text = when (day.day) { now -> stringResource(R.string.expenses_today); now.minusDays(1) -> stringResource(R.string.expenses_yesterday); else -> dateText(day.day, day.day.year != now.year) }, style = InUCarType.heading)
                            Text(ExpenseMoney.rubles(day.total), style = InUCarType.dataMedium)
                        }
                    }
                    // Entry ids share one key space across all days, so they must be unique in the
                    // whole list.
                    items(day.entries, key = { it.id }) { entry ->
                        ExpenseRow(entry, onClick = { detail.value = entry }, onEdit = {
                            openQuick(read, report, repository, quickSheet, quickCategory, quickEntry, quickDetail, quickReturn, entry.category, entry)
                        }, onDelete = { purge.value = entry }, showDivider = entry != day.entries.last())
                    }
                }
            }
        }
    }
    // The data notice is always the last item, whatever the load state.
    item { ExpenseDataNotice() }
}

// Confirm action of the delete dialog.
internal fun confirmRemove(expense: Expense, scope: CoroutineScope, repository: ExpenseRepository, deleted: MutableState<Pair<Expense, Long>>, dialog: MutableState<Boolean>) {
    removeExpense(scope, repository, deleted, dialog, expense)
}

/*
 * Builds the expenses screen's lazy list from state the caller has already read, including the
 * ownership report, month cash, expense read status, grouped days and fuel summary. Items are
 * added in a fixed order: ownership hero, period chips, the optional month headline, a sources
 * error card, then one branch for the read status, and finally the storage note. Callbacks are
 * only wired into rows and cards here, and all state changes happen in the caller. confirmRemove
 * connects the delete dialog's confirm action to remove.
 */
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
internal fun LazyListScope.expenseFeed(
    cash: MonthCash?,
    read: ExpenseRead<List<Expense>>,
    sources: ExpenseSources?,
    sourcesLoading: Boolean,
    expenses: List<Expense>,
    groups: List<ExpenseDay>,
    report: OwnershipReport,
    month: YearMonth?,
    period: ExpensePeriod,
    onPeriod: (ExpensePeriod) -> Unit,
    onRetry: () -> Unit,
    onOwnership: () -> Unit,
    onQuickAdd: (ExpenseCategory) -> Unit,
    repository: ExpenseRepository,
    summary: FuelSummary,
    today: LocalDate,
    onOpen: (Expense) -> Unit,
    onRemove: (Expense) -> Unit,
) {
    val now = today
    item {
        OwnershipHero(report, onOpen = onOwnership)
    }
    item {
        // month is asserted non-null here and at the headline, so callers must supply a month
        // whenever this feed is shown.
        ExpensePeriodChips(period, monthName(month!!, month), onSelect = onPeriod)
    }
    cash?.let {
        item { ExpenseMonthHeadline(month!!, it) }
    }
    // This card appears only when expenses loaded but sources are null and no longer loading. It
    // never appears alongside the Failed card, because this check requires Ready.
    if (read is ExpenseRead.Ready && sources == null && !sourcesLoading) {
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
            // Emptiness is judged from expenses, not groups. Its action opens quick add preset to
            // the Fuel category.
            if (expenses.isEmpty()) {
                item {
                    ExpenseState(InUCarStateKind.Empty, R.string.expenses_empty, R.string.expenses_empty_body, R.string.expenses_add_first, {
                        onQuickAdd(ExpenseCategory.Fuel)
                    })
                }
            } else {
                item { ExpenseFuelCard(summary) }
                groups.forEach { day ->
                    // Day header: relative label for today/yesterday, otherwise the date, plus the day total.
                    item(key = "day-${day.day}") {
                        FlowRow(
                            Modifier.fillMaxWidth().semantics(mergeDescendants = true) { heading() },
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m, Alignment.Start),
                        ) {
                            // A day equal to today shows the today label, and the day before shows
                            // yesterday. Any other day calls dateText, with true as the second
                            // argument only when its year differs from today's year.
                            Text(text = when (day.day) { now -> stringResource(R.string.expenses_today); now.minusDays(1) -> stringResource(R.string.expenses_yesterday); else -> dateText(day.day, day.day.year != now.year) }, style = InUCarType.heading)
                            Text(ExpenseMoney.rubles(day.total), style = InUCarType.dataMedium)
                        }
                    }
                    // Keying rows by id keeps each row's state tied to its expense when entries
                    // are inserted or removed.
                    items(day.entries, key = { it.id }) { entry ->
                        ExpenseFeedRow(entry, onOpen = { onOpen(entry) }, onRepeat = { onQuickAdd(entry.category) }, onRemove = { onRemove(entry) })
                    }
                }
            }
        }
    }
    // The storage note comes after every branch, so it ends the list whether the data is loading,
    // failed, empty or populated.
    item(content = `ComposableSingletons$ExpensesRouteKt`.storageNoteItem)
}

// Confirm action of the delete dialog.
internal fun confirmRemove(expense: Expense, scope: CoroutineScope, repository: ExpenseRepository, deleted: MutableState<Pair<Expense, Long>?>, dialog: MutableState<Boolean>) {
    // Delegates to remove, passing the expense as the last argument.
    remove(scope, repository, deleted, dialog, expense)
}

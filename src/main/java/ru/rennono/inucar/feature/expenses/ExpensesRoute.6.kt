/*
 * Holds the helpers behind the expenses route: callbacks for saving and removing an expense, a
 * page shown while expense data opens, and one-line accessors that read or write a single Compose
 * state holder. The callbacks pass editor, detail and list state through these setters in a set
 * order, so values are read before they are cleared. Mileage sync runs on the given coroutine
 * scope, so the odometer state changes only after the repository call returns.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

// Called when the editor saves an expense: resets the editor state, remembers the saved
// expense together with the id it replaced, tracks newly added ids and syncs the odometer.
private fun onExpenseSaved(
    vehicleId: String?,
    scope: CoroutineScope,
    noteState: MutableState<String?>,
    expenseIdState: MutableState<Long?>,
    pairState: MutableState<Pair<Expense, Long?>?>,
    expenseIdsState: MutableState<ArrayList<String>>,
    repository: ExpenseRepository,
    odometerState: MutableState<Long?>,
    saved: Expense,
    isNew: Boolean,
) {
    setNoteText(noteState, null)
    // The id is read before the next line clears it; swapping the two steps would always pair the
    // saved expense with null. Editing id 7 stores (saved, 7), while a new expense with no id
    // stores (saved, null).
    setExpensePair(pairState, saved to readExpenseId(expenseIdState))
    setExpenseId(expenseIdState, null)
    if (isNew) {
        // The plus operator returns a new list and ArrayList copies it, so the state gets a new
        // instance rather than an in-place change. If saved.id is already listed, it is added a
        // second time.
        setExpenseIds(expenseIdsState, ArrayList(readExpenseIds(expenseIdsState) + saved.id))
    }
    val odometer = saved.odometer
    // The sync is skipped when no vehicle is selected or the saved expense has no odometer
    // reading.
    if (vehicleId != null && odometer != null) {
        scope.launch {
            repository.raiseMileage(vehicleId, odometer)
            // This runs only after raiseMileage returns; if that call throws, the odometer state
            // keeps its old value.
            odometerState.value = odometer.toLong()
        }
    }
}

// Confirms removal from the detail view: closes the detail and removes the expense.
private fun onExpenseRemoveConfirmed(
    expense: Expense,
    detailState: MutableState<String?>,
    scope: CoroutineScope,
    repository: ExpenseRepository,
    pairState: MutableState<Pair<Expense, Long?>?>,
    confirmState: MutableState<Boolean>,
) {
    // The detail view is cleared before the removal starts, so it does not stay open on the
    // expense being removed.
    setDetailText(detailState, null)
    remove(scope, repository, pairState, confirmState, expense)
}

/**
 * Shows the header and then either an error state with a retry action or a loading indicator,
 * depending on failed; title is a string resource id.
 */
@Composable
internal fun ExpenseOpeningPage(title: Int, failed: Boolean, onRetry: () -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ExpenseHeader(stringResource(title), onBack)
        ExpenseReadingColumn {
            if (failed) ExpenseState(kind = InUCarStateKind.Error, title = R.string.expenses_load_failure,
                body = R.string.expenses_load_body, action = R.string.expenses_retry, onAction = onRetry)
            else {
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
            }
        }
    }
}

/**
 * Writes through intValue, the primitive int slot of MutableIntState.
 */
private fun setHostIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * This reader and the ones below return State.value directly, so a caller that reads during
 * composition subscribes to changes in that state.
 */
private fun expensesRead(state: State<ExpenseRead<List<Expense>>>): ExpenseRead<List<Expense>> = state.value

internal fun sourcesRead(state: State<ExpenseRead<ExpenseSources>>): ExpenseRead<ExpenseSources> = state.value

internal fun vehiclesRead(state: State<ExpenseRead<List<Vehicle>>>): ExpenseRead<List<Vehicle>> = state.value

private fun setHostText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun marketSnapshot(state: State<ExpenseMarketSnapshot?>): ExpenseMarketSnapshot? = state.value

private fun marketSnapshotValue(state: State<ExpenseMarketSnapshot?>): ExpenseMarketSnapshot? = state.value

/**
 * The date is always read together with its zone, as one value.
 */
private fun expenseCalendarValue(state: State<Pair<LocalDate, ZoneId>>): Pair<LocalDate, ZoneId> = state.value

private fun setExpensePage(state: MutableState<ExpensePage>, page: ExpensePage) {
    state.value = page
}

private fun setSearchText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setNoteText(state: MutableState<String?>, text: String?) {
    state.value = text
}

internal fun setCategory(state: MutableState<ExpenseCategory>, category: ExpenseCategory) {
    state.value = category
}

private fun setTitleText(state: MutableState<String?>, text: String?) {
    state.value = text
}

internal fun setAmountText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readExpenseId(state: MutableState<Long?>): Long? = state.value

/**
 * Returns the list held in state, not a copy, so changes made through it bypass setExpenseIds.
 */
private fun readExpenseIds(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value

private fun setExpenseId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

internal fun setPeriod(state: MutableState<ExpensePeriod>, period: ExpensePeriod) {
    state.value = period
}

private fun setSourceText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setDetailText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setExpenseIds(state: MutableState<ArrayList<String>>, list: ArrayList<String>) {
    state.value = list
}

private fun setExpensePair(state: MutableState<Pair<Expense, Long?>?>, pair: Pair<Expense, Long?>?) {
    state.value = pair
}

internal fun expenseFines(state: State<List<ExpenseFine>>): List<ExpenseFine> = state.value

/*
 * Hosts the expense feature inside an account screen. It shows either a summary tile through the
 * supplied serviceHub wrapper or, once the tile is opened, a full-screen ExpenseScreen. Three
 * produceState collectors turn the expense, other-source and vehicle flows into Loading, Ready or
 * Failed reads, and all three restart whenever reloadTick changes. The vehicle selection is held
 * in saveable flags so it survives recreation, and it falls back to the first vehicle of the list.
 * The reads are merged into one displayed book and one month total, and while either is unreadable
 * the next resume bumps reloadTick.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.YearMonth
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChangedBy
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.expenses.ownership.expensePreferences
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
internal fun AccountExpensesHost(
    records: LocalRecords,
    modifier: Modifier,
    serviceHub: @Composable (@Composable () -> Unit) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val repository = remember(records) { ExpenseRepository(records) }
    val preferences = remember(records, context) { expensePreferences(context, records) }
    // Incremented on resume after a failure and when ExpenseScreen reports a change. It is a key
    // of the three producers and of the binding effect, so each increment restarts them.
    var reloadTick by remember { mutableIntStateOf(0) }
    // Each restart shows Loading first. An exception in the flow ends the collection with Failed,
    // which stays until a key changes.
    val expenseState by produceState<ExpenseRead<List<Expense>>>(
        initialValue = ExpenseRead.Loading,
        repository, reloadTick,
    ) { value = ExpenseRead.Loading; repository.observe().catch { value = ExpenseRead.Failed }.collect { value = ExpenseRead.Ready(it) } }
    val otherSourcesState by produceState<ExpenseRead<ExpenseSources>>(initialValue = ExpenseRead.Loading, records, reloadTick) {
        value = ExpenseRead.Loading; records.observeExpenseSources().catch { value = ExpenseRead.Failed }.collect { value = ExpenseRead.Ready(it) }
    }
    val vehiclesState by produceState<ExpenseRead<List<Vehicle>>>(initialValue = ExpenseRead.Loading, records, reloadTick) {
        // A null vehicle list counts as a ready, empty list, so no vehicle is found and the
        // fallback key is null.
        value = ExpenseRead.Loading; records.observeVehicles().catch { value = ExpenseRead.Failed }.collect { value = ExpenseRead.Ready(it.orEmpty()) }
    }
    val routeSaveableStateHolder = rememberSaveableStateHolder()
    var expenseRequested by rememberSaveable { mutableStateOf(false) }
    var selectedVehicleId by rememberSaveable { mutableStateOf<String?>(null) }
    // True while an opened screen waits for the vehicle list. During that time the key below uses
    // the first vehicle and the book shows Loading.
    var vehicleAutoSelectionPending by rememberSaveable { mutableStateOf(false) }
    val vehicles = vehiclesState.valueOrNull().orEmpty()
    val namedRootVehicleId = vehicles.firstOrNull()?.id
    // Example: with vehicles A and B, a closed tile or a pending screen uses A, while an opened,
    // settled screen uses the saved id, which may be B.
    val selectedVehicleKey = when {
        expenseRequested && !vehicleAutoSelectionPending -> selectedVehicleId
        else -> namedRootVehicleId
    }
    // Открытый экран, ждущий машину, получает первую из списка, как только список загрузился.
    LaunchedEffect(expenseRequested, vehicleAutoSelectionPending, vehiclesState) {
        if (expenseRequested && vehicleAutoSelectionPending && vehiclesState is ExpenseRead.Ready) { selectedVehicleId = namedRootVehicleId; vehicleAutoSelectionPending = false }
    }
    // Ids are compared without regard to case, so a saved key that differs only in case still
    // finds its vehicle.
    val selectedVehicle = vehicles.firstOrNull { it.id.equals(selectedVehicleKey, ignoreCase = true) }
    // Выбранной машины нет в загруженном списке: экран расходов закрывается.
    val vanishedSelectedVehicle = expenseRequested && selectedVehicleKey != null && selectedVehicle == null && vehiclesState is ExpenseRead.Ready
    LaunchedEffect(vanishedSelectedVehicle) { if (vanishedSelectedVehicle) expenseRequested = false }
    // While the screen is closing for a vanished vehicle, no other sources are shown.
    val displayedOthers = if (vanishedSelectedVehicle) null else otherSourcesState.valueOrNull()?.withPolicyFor(selectedVehicleKey, namedRootVehicleId)
    val vehicleExpenses = remember(expenseState, selectedVehicleKey) { expenseState.valueOrNull().orEmpty().forVehicle(selectedVehicleKey) }
    val (today, zone) = expenseCalendar()
    val month = YearMonth.from(today)
    // Null whenever displayedOthers is null. Otherwise it holds the cash of the current calendar
    // month in the calendar's zone, recomputed when the month or the zone changes.
    val accountingMonth = remember(vehicleExpenses, displayedOthers, selectedVehicleKey, month, zone) {
        displayedOthers?.cash(vehicleExpenses, selectedVehicleKey, ExpensePeriod.month(month, zone))
    }
    // Kept as a State object, not only as a delegate, so that it can be handed to the binder
    // below.
    val integrationWriteFailedState = remember { mutableStateOf(false) }
    var integrationWriteFailed by integrationWriteFailedState
    // Расходы без машины переносятся на первую машину списка при каждом изменении их набора.
    LaunchedEffect(repository, namedRootVehicleId, reloadTick) {
        // Cleared on every restart, so a write failure shows only until the next reload or vehicle
        // change.
        integrationWriteFailed = false
        if (namedRootVehicleId == null) return@LaunchedEffect
        // Only a change in the ids of unassigned expenses reaches the binder. Repeated emissions
        // of the same set are dropped.
        snapshotFlow { expenseState.valueOrNull().orEmpty().filter { it.vehicleId == null } }
            .distinctUntilChangedBy { entries -> entries.map(Expense::id) }
            .collect(UnassignedExpenseBinder(repository, namedRootVehicleId, integrationWriteFailedState))
    }
    // A write failure or a vehicle read failure wins first, then any waiting state, and only then
    // the expense read itself.
    val displayedBook: ExpenseRead<List<Expense>> = when {
        integrationWriteFailed || vehiclesState is ExpenseRead.Failed -> ExpenseRead.Failed
        vehiclesState is ExpenseRead.Loading || (expenseRequested && vehicleAutoSelectionPending) || vanishedSelectedVehicle -> ExpenseRead.Loading
        else -> expenseState
    }
    // A failure of the other sources also marks the tile and the screen unreadable, even when the
    // book itself is Ready.
    val showUnavailable = displayedBook is ExpenseRead.Failed || otherSourcesState is ExpenseRead.Failed
    // После ошибки возврат на экран перезапускает загрузку.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (showUnavailable) reloadTick++
    }
    // A zero total, or any loading or failed read, hides the month amount.
    val shownMonth = accountingMonth?.takeIf { displayedBook is ExpenseRead.Ready && !showUnavailable && it.total > 0L }
    if (!expenseRequested) {
        // The hub keeps its saveable state under this key while the expense screen replaces it,
        // and it gets that state back on return.
        routeSaveableStateHolder.SaveableStateProvider("service-hub") {
            serviceHub {
                // Opening the tile before the vehicle list is ready stores a null selection and
                // marks it pending, so the effect above fills in the first vehicle later.
                ExpenseTile(
                    unreadable = showUnavailable,
                    cash = shownMonth,
                    onOpen = {
                        selectedVehicleId = namedRootVehicleId
                        vehicleAutoSelectionPending = vehiclesState !is ExpenseRead.Ready
                        expenseRequested = true
                    },
                )
            }
        }
    } else {
        InUCarWarmCanvas(modifier.fillMaxSize()) {
            // Back only closes the screen, and the next opening resets the selection.
            // onExpensesChanged reloads every read through reloadTick.
            ExpenseScreen(
                records = records, vehicle = selectedVehicle, manualEntries = vehicleExpenses, otherSources = displayedOthers,
                otherSourcesRead = otherSourcesState, today = today, zone = zone, expenses = displayedBook, cash = shownMonth,
                selectedVehicleId = selectedVehicleKey, repository = repository, unavailable = showUnavailable,
                preferences = preferences, onBack = { expenseRequested = false },
                onExpensesChanged = { reloadTick++ },
            )
        }
    }
}

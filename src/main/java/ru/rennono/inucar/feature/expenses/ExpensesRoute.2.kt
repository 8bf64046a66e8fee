package ru.rennono.inucar.feature.expenses

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.feature.expenses.ownership.OwnershipCalculator
import ru.rennono.inucar.feature.expenses.ownership.marketIdentity
import ru.rennono.inucar.feature.service.ServiceHubTileCard
import ru.rennono.inucar.ui.design.InUCarPalette

private fun readCounter(counter: MutableIntState): Int = counter.intValue

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelection(state: MutableState<String>): String = state.value

private fun isEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Entry tile placed inside [frame]. Opening it selects [selection], starts editing unless the
 * vehicle list has been read, and expands the sheet.
 */
@Composable
private fun hostSlot(
    frame: @Composable (@Composable () -> Unit) -> Unit,
    unreadable: Boolean,
    cash: MonthCash?,
    selectionState: MutableState<String>,
    selection: String,
    editingState: MutableState<Boolean>,
    vehiclesRead: State<ExpenseRead<List<Vehicle>>>,
    expandedState: MutableState<Boolean>,
) {
    frame {
        ExpenseTile(
            unreadable = unreadable,
            cash = cash,
            onOpen = remember(selectionState, selection, editingState, vehiclesRead, expandedState) {
                {
                    setSelection(selectionState, selection)
                    // Any state other than Ready, whether loading or failed, opens the sheet
                    // straight into editing.
                    setEditing(editingState, !(readVehicles(vehiclesRead) is ExpenseRead.Ready))
                    setExpanded(expandedState, true)
                }
            },
        )
    }
}

/**
 * Canvas content of the expenses sheet: resolves the market valuation of [vehicle] and hands the
 * resulting [OwnershipCalculator] to [ExpenseScreens].
 */
@Composable
private fun BoxScope.hostBody(
    preferences: SharedPreferences,
    vehicle: Vehicle?,
    records: LocalRecords?,
    expenses: List<Expense>,
    state: ExpenseSources,
    date: LocalDate,
    zone: ZoneId,
    expenseRead: ExpenseRead<List<Expense>>,
    cash: MonthCash?,
    selection: String,
    repository: ExpenseRepository?,
    expandedState: MutableState<Boolean>,
    reloadOnClose: Boolean,
    sourcesRead: State<ExpenseRead<ExpenseSources>>,
    refresh: MutableIntState,
) {
    val vehicleId = vehicle?.id
    val marketInputKey = vehicle?.let(::marketIdentity)
    val marketSource =
        remember(vehicle, preferences) { accountMarketProducer(vehicle, preferences) }
    // Stays null until a result arrives. The vehicle id and market identity keys restart it when
    // the vehicle or its market inputs change.
    val marketState = produceState<ExpenseMarketSnapshot?>(
        initialValue = null,
        preferences, vehicleId, marketInputKey, marketSource,
    )
    val marketValue = marketSnapshotOf(marketState)
    val dossierSource = remember(marketState, vehicle, records) {
        accountDossierProducer(vehicle, records, marketState)
    }
    val dossierState = produceState<ExpenseMarketSnapshot?>(
        initialValue = null,
        records, vehicle, marketValue, dossierSource,
    )
    // Read once per preferences instance. Defaults to counting depreciation when nothing has been
    // saved.
    val depreciationState = remember(preferences) {
        mutableStateOf(preferences.getBoolean("count_depreciation", true))
    }
    // The market snapshot wins, the dossier one is the fallback; either counts only for this vehicle.
    val marketValuation = marketSnapshotOf(marketState)?.takeIf { snapshot -> snapshot.belongsTo(vehicle) }
        ?: dossierSnapshotOf(dossierState)?.takeIf { snapshot -> snapshot.belongsTo(vehicle) }
    // Instant.now() is read only when a key changes. The date key makes the first recomposition
    // after a day change rebuild the calculator with a fresh instant, even though the date itself
    // is not passed in.
    val calculator = remember(
        isDepreciationCounted(depreciationState),
        expenses,
        state,
        vehicle,
        date,
        zone,
        marketValuation,
    ) {
        OwnershipCalculator(
            expenses,
            state,
            vehicle,
            marketValuation,
            isDepreciationCounted(depreciationState),
            Instant.now(),
            zone,
        )
    }

    ExpenseScreens(
        expenseRead = expenseRead,
        state = state,
        sourcesLoading = readSources(sourcesRead) is ExpenseRead.Loading,
        cash = cash,
        vehicle = vehicle,
        selection = selection,
        repository = repository,
        records = records,
        calculator = calculator,
        depreciationCounted = isDepreciationCounted(depreciationState),
        onDepreciationChange = remember(depreciationState, preferences) {
            { value: Boolean ->
                setDepreciationCounted(depreciationState, value)
                // The in-memory state is set first so the screen updates at once. apply() persists
                // the same value asynchronously.
                preferences.edit().putBoolean("count_depreciation", value).apply()
            }
        },
        onRefresh = remember { { writeCounter(refresh, readCounter(refresh) + 1) } },
        onDismiss = remember(expandedState, reloadOnClose) {
            {
                setExpanded(expandedState, false)
                // Closing reloads only when the host asked for it. Otherwise dismissal just
                // collapses the sheet.
                if (reloadOnClose) writeCounter(refresh, readCounter(refresh) + 1)
            }
        },
    )
}

/** Today's date in the system time zone, re-read while the lifecycle is at least started. */
@Composable
internal fun expenseCalendar(): Pair<LocalDate, ZoneId> {
    fun read(): Pair<LocalDate, ZoneId> {
        // The zone is fetched on every read rather than cached, so a changed device zone is picked
        // up together with the date.
        val zone = ZoneId.systemDefault()
        return LocalDate.now(zone) to zone
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The initial value is computed synchronously so the first frame already has a date. Each
    // return to STARTED re-reads it, catching a midnight rollover or zone change that happened
    // while stopped.
    val state = produceState(initialValue = read(), lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            value = read()
        }
    }
    return readCalendar(state)
}

private fun isDepreciationCounted(state: MutableState<Boolean>): Boolean = state.value

private fun setDepreciationCounted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isShowingSheet(state: MutableState<Boolean>): Boolean = state.value

private fun setShowingSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Service-hub tile of the expenses. [unreadable] switches the subtitle to the failure text in the
 * danger colour; the month total is shown only when [cash] is known.
 */
@Composable
internal fun ExpenseTile(unreadable: Boolean, cash: MonthCash?, onOpen: () -> Unit) {
    ServiceHubTileCard(
        title = stringResource(R.string.expenses_title),
        subtitle = stringResource(
            if (unreadable) R.string.expenses_tile_failure else R.string.expenses_tile_subtitle,
        ),
        color = if (unreadable) InUCarPalette.danger else InUCarPalette.secondaryText,
        modifier = Modifier.fillMaxWidth(),
        value = cash?.let { ExpenseMoney.rubles(it.total) },
        onClick = onOpen,
    ) {
        // Decorative only; the tile title already names the section for accessibility.
        Icon(Icons.Outlined.AccountBalanceWallet, contentDescription = null)
    }
}

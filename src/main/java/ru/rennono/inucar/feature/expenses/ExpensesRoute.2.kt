/*
 * Builds the expenses entry of the service hub in Compose: a tile that opens the expenses sheet,
 * the sheet content that turns the selected vehicle, its expenses and a market valuation into an
 * OwnershipCalculator, and a calendar that refreshes today's date. Inside ExpenseScreen, a
 * launched effect requests a market estimate and saves it, and one producer publishes a market
 * snapshot while a second publishes a dossier snapshot from the market state. The first snapshot
 * that belongs to the vehicle feeds the calculator along with the depreciation flag, which is kept
 * in Compose state and mirrored to SharedPreferences.
 */
package ru.rennono.inucar.feature.expenses

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.isActive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.feature.expenses.ownership.OwnershipCalculator
import ru.rennono.inucar.feature.expenses.ownership.marketEstimateRequests
import ru.rennono.inucar.feature.expenses.ownership.marketEstimateTarget
import ru.rennono.inucar.feature.expenses.ownership.marketIdentity
import ru.rennono.inucar.feature.expenses.ownership.saveExpenseMarketSnapshot
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.loadMarketSnapshot
import ru.rennono.inucar.feature.service.ServiceHubTileCard
import ru.rennono.inucar.ui.design.InUCarPalette

/**
 * These one-line helpers only read or write a state's value; called during composition, the read
 * still subscribes the calling composable to recomposition.
 */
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
    // The caller's frame receives the tile as a slot, so the surrounding layout is decided outside
    // this function.
    frame {
        ExpenseTile(
            unreadable = unreadable,
            cash = cash,
            onOpen = remember(selectionState, selection, editingState, vehiclesRead, expandedState) {
                {
                    // The remembered lambda reads the states only when clicked, so it sees their
                    // current values without being rebuilt.
                    setSelection(selectionState, selection)
                    // Any read other than Ready, such as Loading, opens the sheet in editing mode;
                    // Ready opens it read-only.
                    setEditing(editingState, !(readVehicles(vehiclesRead) is ExpenseRead.Ready<*>))
                    // Expanding comes last, so the sheet opens with selection and editing mode
                    // already set.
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
internal fun ExpenseScreen(
    records: LocalRecords,
    vehicle: Vehicle?,
    manualEntries: List<Expense>,
    otherSources: ExpenseSources?,
    otherSourcesRead: ExpenseRead<ExpenseSources>,
    today: LocalDate,
    zone: ZoneId,
    expenses: ExpenseRead<List<Expense>>,
    cash: MonthCash?,
    selectedVehicleId: String?,
    repository: ExpenseRepository,
    unavailable: Boolean,
    preferences: SharedPreferences,
    onBack: () -> Unit,
    onExpensesChanged: () -> Unit,
) {
    // The market identity is a key as well as the id, so a change to the vehicle's market inputs
    // restarts the request even when the id stays the same.
    val vehicleId = vehicle?.id
    val marketInputKey = vehicle?.let(::marketIdentity)
    // The application context is captured so the coroutine keeps no reference to the activity.
    val context = LocalContext.current.applicationContext
    // The vehicle's market estimate is asked for through the garage's market-price jobs; a priced
    // answer is saved to [preferences], where marketState below picks it up.
    LaunchedEffect(records, vehicleId, marketInputKey) {
        // A vehicle without a market target asks for nothing; the saved snapshot, if any, is left
        // as is.
        val target = vehicle?.marketEstimateTarget() ?: return@LaunchedEffect
        // The request is opened per account and vehicle and closed in finally on every exit,
        // including the early return below and cancellation.
        val request = marketEstimateRequests.begin(records.accountId, target.vehicleId)
        try {
            val source = MarketPriceStore(context).loadMarketSnapshot(target) ?: return@LaunchedEffect
            // The isActive lambda lets the save check, when it runs, whether this effect is still
            // active.
            saveExpenseMarketSnapshot(context, records, target, request, source) { isActive }
        } catch (cancelled: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the catch
            // below would swallow cancellation when a key changes or the sheet leaves composition.
            throw cancelled
        } catch (_: Exception) {
            // Offline or no answer: the saved estimate, if any, stays.
        } finally {
            request.close()
        }
    }
    // Each call builds a new producer object, so it is remembered; it is also a produceState key,
    // so a new vehicle instance restarts production.
    val marketSource =
        remember(vehicle, preferences) { accountMarketProducer(vehicle, preferences) }
    // The snapshot stays null until the producer sets a value; any change of the listed keys
    // restarts the producer.
    val marketState = produceState<ExpenseMarketSnapshot?>(
        initialValue = null,
        preferences, vehicleId, marketInputKey, marketSource,
    )
    // Reading the market value here makes it a dossier key, so the dossier producer restarts
    // whenever the market snapshot changes.
    val marketValue = marketSnapshotOf(marketState)
    // The producer receives the State itself rather than its value, so it can read the latest
    // market snapshot while it runs.
    val dossierSource = remember(marketState, vehicle, records) {
        accountDossierProducer(vehicle, records, marketState)
    }
    val dossierState = produceState<ExpenseMarketSnapshot?>(
        initialValue = null,
        records, vehicle, marketValue, dossierSource,
    )
    // An absent key counts as true; the value is read once per preferences instance, so later
    // writes made elsewhere are not picked up here.
    val depreciationState = remember(preferences) {
        mutableStateOf(preferences.getBoolean("count_depreciation", true))
    }
    // The market snapshot wins, the dossier one is the fallback; either counts only for this vehicle.
    val marketValuation = marketSnapshotOf(marketState)?.takeIf { snapshot -> snapshot.belongsTo(vehicle) }
        ?: dossierSnapshotOf(dossierState)?.takeIf { snapshot -> snapshot.belongsTo(vehicle) }
    // Instant.now() is captured when the calculator is built and is not refreshed until a key
    // changes; because today is a key, a new date from expenseCalendar rebuilds it.
    val calculator = remember(
        isDepreciationCounted(depreciationState),
        manualEntries,
        otherSources,
        vehicle,
        today,
        zone,
        marketValuation,
    ) {
        OwnershipCalculator(
            manualEntries,
            otherSources,
            vehicle,
            marketValuation,
            isDepreciationCounted(depreciationState),
            Instant.now(),
            zone,
        )
    }

    // sourcesLoading is true only for Loading; a failed read passes false together with whatever
    // otherSources holds.
    ExpenseScreens(
        read = expenses,
        sources = otherSources,
        sourcesLoading = otherSourcesRead is ExpenseRead.Loading,
        cash = cash,
        vehicle = vehicle,
        vehicleId = selectedVehicleId,
        repository = repository,
        records = records,
        calculator = calculator,
        countsDepreciation = isDepreciationCounted(depreciationState),
        onDepreciation = remember(depreciationState, preferences) {
            { value: Boolean ->
                setDepreciationCounted(depreciationState, value)
                // The Compose state is updated first, so the UI reacts at once; apply then writes
                // the preference asynchronously.
                preferences.edit().putBoolean("count_depreciation", value).apply()
            }
        },
        onRetry = onExpensesChanged,
        onClose = onBack,
    )
}

/** Today's date in the system time zone, re-read while the lifecycle is at least started. */
@Composable
internal fun expenseCalendar(): Pair<LocalDate, ZoneId> {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The initial value is computed synchronously, so the first frame already has a date.
    val state = produceState(initialValue = expenseCalendarRead(), lifecycle) {
        // The block reruns each time the lifecycle reaches STARTED, so returning to the app after
        // midnight shows the new day.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            value = expenseCalendarRead()
        }
    }
    return readCalendar(state)
}

internal fun expenseCalendarRead(): Pair<LocalDate, ZoneId> {
    // The zone is read once and used for the date too, so the pair stays consistent.
    val zone = ZoneId.systemDefault()
    return LocalDate.now(zone) to zone
}

private fun readCalendar(state: State<Pair<LocalDate, ZoneId>>): Pair<LocalDate, ZoneId> = state.value

private fun setSelection(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readVehicles(state: State<ExpenseRead<List<Vehicle>>>): ExpenseRead<List<Vehicle>> = state.value

private fun marketSnapshotOf(state: State<ExpenseMarketSnapshot?>): ExpenseMarketSnapshot? = state.value

private fun dossierSnapshotOf(state: State<ExpenseMarketSnapshot?>): ExpenseMarketSnapshot? = state.value

private fun accountMarketProducer(
    vehicle: Vehicle?,
    preferences: SharedPreferences,
): suspend ProduceStateScope<ExpenseMarketSnapshot?>.() -> Unit = MarketProducer(vehicle, preferences)::invoke

private fun accountDossierProducer(
    vehicle: Vehicle?,
    records: LocalRecords,
    marketState: State<ExpenseMarketSnapshot?>,
): suspend ProduceStateScope<ExpenseMarketSnapshot?>.() -> Unit = DossierProducer(vehicle, records, marketState)::invoke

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
internal fun ExpenseTile(unreadable: Boolean, cash: MonthCash?, onOpen: (() -> Unit)?) {
    // When cash is null no value is shown; a null onOpen is passed straight through as the click
    // handler.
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
        // The icon is decorative; the tile's title text names it, so no content description is
        // given.
        Icon(Icons.Outlined.AccountBalanceWallet, contentDescription = null)
    }
}

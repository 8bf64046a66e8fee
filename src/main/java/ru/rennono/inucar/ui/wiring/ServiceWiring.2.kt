/*
 * Builds the Service tab and the reminder screens that shell routes open from it. Service reads
 * the garage, the first vehicle's VIN status, the papers lock and the notification settings into a
 * ServiceHost. It provides that host through LocalServiceHost and renders ServiceTab, plus dialogs
 * for a garage vehicle, work orders or a pending route. Tab-local state is saved per wiring
 * generation and handed to a ServiceTabRouteController registered for AppTab.Service.
 * ReminderDestination turns a route's vehicle and record ids into a loading, error, empty,
 * not-found or ServiceReminderDestination screen.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import ru.rennono.inucar.feature.service.text
import kotlinx.serialization.json.jsonObject
import android.app.KeyguardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.feature.service.ReminderFamily
import ru.rennono.inucar.feature.service.ServiceHost
import ru.rennono.inucar.feature.service.ServicePage
import ru.rennono.inucar.feature.service.ServiceReminderDestination
import ru.rennono.inucar.feature.service.ServiceReminderLifecycle
import ru.rennono.inucar.feature.service.ServiceTab
import ru.rennono.inucar.feature.service.ServiceVinStatus
import ru.rennono.inucar.feature.service.sameVehicle
import ru.rennono.inucar.feature.service.serviceReminderVehicle
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.shell.TabRouteController

/**
 * A stateless singleton: all state lives in Compose holders that are remembered inside each call
 * or passed in.
 */
internal object ServiceWiring : ServiceWire {
    @Composable
    override fun RootEffects(scope: WiringScope) {
        // Reminder lifecycle work is composed only when the scope has a records store; without one
        // this effect adds nothing.
        if (scope.records != null) ServiceReminderLifecycle()
    }

    @Composable
    override fun Service(scope: WiringScope, tabEvents: PendingRoute?) {
        // Without a records store the tab renders nothing at all, neither ServiceTab nor any
        // dialog.
        val records = scope.records ?: return
        // The application context is the remember key, so the keyguard manager and settings flow
        // are rebuilt only if that context changes.
        val context = LocalContext.current.applicationContext
        val keyguard = remember(context) { context.getSystemService(KeyguardManager::class.java) }
        val reminderSettingsFlow = remember(context) { AccountWiring.notificationSettings(context) }
        val reminderSettings by reminderSettingsFlow.collectAsStateWithLifecycle()
        val garage by scope.model.garage.collectAsStateWithLifecycle()
        val garageReady = garage as? GarageContent.Ready
        // The primary vehicle is the first garage vehicle, and only once the garage is Ready.
        // While the garage is loading or failed, both id and VIN are empty, which turns off the
        // VIN load and status below.
        val primaryVehicle = garageReady?.vehicles.orEmpty().firstOrNull()
        val primaryVin = primaryVehicle?.info?.vin.orEmpty()
        val primaryVehicleId = primaryVehicle?.id
        val papersLock = PapersWiring.rememberLock(scope)
        // rememberUpdatedState lets an unlock coroutine that is already running read the newest
        // papers lock rather than the one it started with.
        val currentLock = rememberUpdatedState(papersLock)
        // Unlock requests run in this scope, so they are cancelled when Service leaves the
        // composition.
        val reminderScope = rememberCoroutineScope()
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Tab-local state is dropped whenever the wiring generation changes.
        val resetState = rememberSaveable(scope.generation) { mutableLongStateOf(0L) }
        val serviceResetKey by resetState
        val nestedState = rememberSaveable(scope.generation) { mutableStateOf(false) }
        var serviceNested by nestedState
        val garageVehicleState = rememberSaveable(scope.generation) { mutableStateOf<String?>(null) }
        var garageVehicleId by garageVehicleState
        val workOrderState = rememberSaveable(scope.generation) { mutableStateOf<String?>(null) }
        var workOrderId by workOrderState
        // A pending route from another generation is dropped here, so stale navigation events open
        // no dialog.
        val activeRoute = tabEvents?.takeIf { it.isActive(scope.generation) }
        // Kept in updated state so the registered controller sees the newest route without being
        // registered again.
        val currentRoute = rememberUpdatedState(activeRoute)
        // Registration is keyed by generation only. A new generation disposes the old controller
        // and registers one bound to the fresh state holders.
        DisposableEffect(scope.generation) {
            val unregister = scope.registerTab(
                AppTab.Service,
                ServiceTabRouteController(nestedState, scope, garageVehicleState, workOrderState, resetState, currentRoute),
            )
            onDispose { unregister() }
        }
        // The primary vehicle's VIN is loaded once per generation and VIN (VinLoadAction marks it finished).
        val finishedVin = rememberSaveable(scope.generation, primaryVehicleId, primaryVin) { mutableStateOf(false) }
        // The load runs only while a primary vehicle with a non-blank VIN exists and the flag is
        // still false. Once the flag is set, the effect leaves the composition. Example: editing
        // the VIN changes primaryVin, so a new false flag is remembered and the load starts again.
        if (primaryVehicleId != null && primaryVin.isNotBlank() && !finishedVin.value) {
            LaunchedEffect(primaryVehicleId, primaryVin) { VinLoadAction(records, scope, finishedVin)(primaryVehicleId, primaryVin) }
        }
        // status is derived on every recomposition for the primary vehicle. With no vehicle or a
        // blank VIN it stays null.
        val status = if (primaryVehicleId != null && primaryVin.isNotBlank()) {
            GarageWiring.vinStatus(scope, primaryVehicleId, primaryVin)
        } else {
            null
        }
        val hint = TryOnWiring.rememberVehicleHint(scope)
        // Writes are skipped when the scope is no longer current, so callbacks held by an outdated
        // host cannot open dialogs.
        val openGarage: (String) -> Unit = { id ->
            if (scope.isCurrent()) garageVehicleId = id
        }
        // Only the primary vehicle with its current VIN gets a status; a missing answer is reported once timed out.
        val vinStatusFor: (String, String?) -> ServiceVinStatus? = { id, target ->
            if (id == primaryVehicleId && target == primaryVin) {
                status
            } else {
                null
            }
        }
        // The Int argument is ignored. Each request launches unlockAndReply with the keyguard, the
        // lifecycle and the latest lock, passing reply along.
        val unlockDocuments: (Int, (Boolean) -> Unit) -> Unit = { _, reply ->
            reminderScope.launch {
                unlockAndReply(scope, keyguard, lifecycle, reply, currentLock)
            }
        }
        val openWorkOrders: (String) -> Unit = { id ->
            if (scope.isCurrent()) workOrderId = id
        }
        // The host is rebuilt on each recomposition, so readers of LocalServiceHost get the
        // current settings, lock state and VIN status.
        val host = ServiceHost(
            openVehicle = openGarage,
            vinStatus = vinStatusFor,
            requestNotifications = scope.permissions.notifications,
            requestCamera = scope.permissions.camera,
            isCurrent = ServiceHostCurrentCheck(scope),
            documentReminders = reminderSettings.documents,
            papersLocked = papersLock.enabled,
            unlockPapers = unlockDocuments,
            vehicleHint = hint,
            openWorkOrders = openWorkOrders,
        )
        CompositionLocalProvider(LocalServiceHost provides host) {
            // ServiceTab receives the saved reset counter and writes its nested flag back into
            // nestedState, which the route controller also holds.
            ServiceTab(Modifier, serviceResetKey, { serviceNested = it })
            garageVehicleId?.let { id ->
                val close = { garageVehicleId = null }
                // key(id) discards the dialog's remembered state when the id changes, so a
                // different vehicle does not inherit the previous one's screen state.
                key(id) {
                    ServiceDialog(onClose = close) {
                        GarageWiring.Garage(scope, id, close)
                    }
                }
            }
            // Uses the same keyed pattern as the garage dialog; closing clears workOrderId.
            workOrderId?.let { id ->
                val close = { workOrderId = null }
                key(id) {
                    ServiceDialog(onClose = close) {
                        PapersWiring.WorkOrders(scope, id, close)
                    }
                }
            }
            if (activeRoute != null) {
                // Keyed by route id, so a new route of the same kind starts a fresh dialog.
                // Closing consumes the route in the model instead of clearing local state.
                key(activeRoute.id) {
                    val close = { scope.model.consumeRoute(activeRoute) }
                    // Only service log and detailing routes open a dialog here; any other route
                    // kind renders nothing, and this code does not consume it.
                    when (val currentShellRoute = activeRoute.route) {
                        is ShellRoute.OpenServiceLog -> ReminderDialog(onClose = close) {
                            ReminderDestination(
                                garage = garage,
                                vehicleId = currentShellRoute.vehicleId,
                                recordId = currentShellRoute.recordId,
                                scope = scope,
                                family = ReminderFamily.Service,
                            )
                        }

                        is ShellRoute.OpenDetailing -> ReminderDialog(onClose = close) {
                            ReminderDestination(
                                garage = garage,
                                vehicleId = currentShellRoute.vehicleId,
                                recordId = currentShellRoute.recordId,
                                scope = scope,
                                family = ReminderFamily.Detailing,
                            )
                        }

                        else -> Unit
                    }
                }
            }
        }
    }

    @Composable
    private fun ServiceDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
        // SecureOn sets the window's secure flag, which keeps dialog content out of screenshots
        // and the recent-apps preview. Turning off the platform default width lets the canvas fill
        // the screen.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn,
                usePlatformDefaultWidth = false,
            ),
        ) {
            InUCarWarmCanvas(Modifier.fillMaxSize()) { content() }
        }
    }

    @Composable
    private fun ReminderDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
        // Puts a text close button above the content. The button calls the same onClose as
        // dismissing the dialog.
        ServiceDialog(onClose = onClose) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                InUCarButton(
                    text = stringResource(R.string.service_close),
                    onClick = onClose,
                    style = InUCarButtonStyle.Text,
                )
                content()
            }
        }
    }

    @Composable
    private fun ReminderDestination(
        garage: GarageContent,
        vehicleId: String?,
        recordId: String?,
        scope: WiringScope,
        family: ReminderFamily,
    ) {
        // Returns without drawing anything when the scope has no records store.
        val records = scope.records ?: return
        // Service routes use the plan title and detailing routes use the detail title, on every
        // state page below.
        val titleRes =
            if (family == ReminderFamily.Service) {
                R.string.service_plan_title
            } else {
                R.string.service_detail_title
            }
        when (garage) {
            // Loading and failed garages show the page title with a loading indicator, or an error
            // whose retry calls retryGarage.
            GarageContent.Loading -> ServicePage(title = stringResource(titleRes)) {
                InUCarState(InUCarStateKind.Loading, stringResource(titleRes))
            }

            is GarageContent.Failed -> ServicePage(title = stringResource(titleRes)) {
                InUCarState(
                    kind = InUCarStateKind.Error,
                    title = stringResource(R.string.service_garage_error),
                    action = InUCarStateAction(stringResource(R.string.retry), scope.model::retryGarage),
                )
            }

            is GarageContent.Ready -> {
                // A record link without a vehicle id skips the lookup, so vehicle stays null. The
                // record check below then accepts only entries whose vehicleID is absent or JSON
                // null. Example: vehicleId = null, recordId = "r1" matches only an "r1" with no
                // vehicleID.
                val vehicle = if (recordId == null || vehicleId != null) {
                    serviceReminderVehicle(garage.vehicles, vehicleId)
                } else {
                    null
                }
                // A requested vehicle that is not in the garage shows the empty state instead of
                // falling back to another vehicle.
                if (vehicleId != null && vehicle == null) {
                    ServicePage(title = stringResource(titleRes)) {
                        InUCarState(
                            kind = InUCarStateKind.Empty,
                            title = stringResource(R.string.service_log_empty_title),
                            message = stringResource(R.string.service_reminder_empty_body),
                        )
                    }
                } else {
                    // Keying by generation, vehicle and record restarts the validity check
                    // whenever any of them changes.
                    key(scope.generation, vehicle?.id, recordId) {
                        // With no record id there is nothing to verify, so the destination opens
                        // directly.
                        val inside = if (recordId == null) {
                            true
                        } else {
                            val section = if (family == ReminderFamily.Service) "service" else "detailing"
                            // Whether the requested record still exists in its book; read errors count as missing.
                            val valid = remember(records, section, vehicleId, recordId) {
                                // The flow is re-evaluated on every section update, so a record
                                // deleted while the dialog is open turns the screen into the
                                // not-found state.
                                records.observeSection(section)
                                    .map { entries ->
                                        entries.any {
                                            it.id == recordId &&
                                                !it.deleted &&
                                                it.kind != section &&
                                                it.payload?.get("item")?.jsonObject?.text("vehicleID") == vehicleId
                                        }
                                    }
                                    .catch { emit(false) }
                            }
                            // With initialValue null, the first frame shows the loading page until
                            // the section emits its first result.
                            valid.collectAsStateWithLifecycle(initialValue = null).value
                        }
                        when (inside) {
                            null -> ServicePage(title = stringResource(titleRes)) {
                                InUCarState(InUCarStateKind.Loading, stringResource(titleRes))
                            }

                            false -> ServicePage(title = stringResource(titleRes)) {
                                InUCarState(
                                    kind = InUCarStateKind.NotFound,
                                    title = stringResource(R.string.service_wrong_vehicle_title),
                                    message = stringResource(R.string.service_wrong_vehicle_body),
                                )
                            }

                            // matchedVehicle compares the shown vehicle with the garage's first
                            // vehicle. When vehicle is null, a null id goes into that comparison.
                            true -> ServiceReminderDestination(
                                records = records,
                                family = family,
                                vehicle = vehicle,
                                matchedVehicle = sameVehicle(vehicle?.id, garage.vehicles.firstOrNull()?.id),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current flag. Reading it during composition subscribes the caller to later
     * changes.
     */
    fun readDirty(state: MutableState<Boolean>): Boolean = state.value

    /**
     * Writes straight into the given holder; any composition reading that holder recomposes.
     */
    fun setPortraitId(state: MutableState<String?>, value: String?) {
        state.value = value
    }

    /**
     * Writes straight into the given holder; any composition reading that holder recomposes.
     */
    fun setOrdersId(state: MutableState<String?>, value: String?) {
        state.value = value
    }

    /**
     * Sets the VIN-finished flag. Setting it to true removes the VIN load effect from a Service
     * call that holds this same holder.
     */
    fun setFinishedVin(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /**
     * Reads the counter through longValue, so no boxed Long is created.
     */
    fun readReset(state: MutableLongState): Long = state.longValue

    /**
     * Writes the counter through longValue. A Service call that reads this holder passes the new
     * value to ServiceTab as its reset key.
     */
    fun writeReset(state: MutableLongState, value: Long) {
        state.longValue = value
    }

    /**
     * Returns the route held in the given state, for example the updated route state handed to the
     * tab controller.
     */
    fun readCurrentEvent(state: State<PendingRoute?>): PendingRoute? = state.value
}

/*
 * Shows the Garage tab by picking one screen from a saved route and the optional vehicle id in
 * scopeKey. A route controller built on the same route and dirty state is registered with the
 * wiring scope, so the shell can read and reset the tab's navigation. While a check session is
 * present, its cache and archive load in the background. A pending "check ready" route takes
 * precedence and shows first, before local records are checked. After that, the route picks an add
 * or edit form, a check screen, another feature screen, or the vehicle page or list.
 */
package ru.rennono.inucar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.dossier.CheckPurpose
import ru.rennono.inucar.feature.dossier.FutureCarScreen
import ru.rennono.inucar.feature.dossier.LegacyVinReportScreen
import ru.rennono.inucar.feature.dossier.OpenVehicleCheckScreen
import ru.rennono.inucar.feature.dossier.VehicleCheckResultScreen
import ru.rennono.inucar.feature.dossier.VehicleCheckSession
import ru.rennono.inucar.feature.dossier.checkTarget
import ru.rennono.inucar.feature.dossier.vehicleCheckDetails
import ru.rennono.inucar.feature.garage.GarageLiveScreen
import ru.rennono.inucar.feature.garage.formattedOwnerPlate
import ru.rennono.inucar.feature.garage.GaragePapers
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.feature.garage.VehicleMarketPriceCard
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.shell.TabRouteController
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * The Garage tab: the owner's vehicles, one vehicle's page and the screens it opens. [scopeKey] is
 * the open vehicle's id (null shows the list).
 */
@Composable
internal fun GarageTab(
    screen: Screen,
    scopeKey: String?,
    model: InUCarViewModel,
    contentPolicy: Boolean,
    onBack: () -> Unit,
    onOpenProfileVehicle: (Vehicle) -> Unit,
    wiring: WiringScope,
    papers: GaragePapers? = null,
    photoRecognition: VehicleRecognitionGateway = VehicleRecognitionGateway(),
    checks: VehicleCheckSession? = null,
    checkResult: PendingRoute? = null,
    localCheckMode: Boolean = false,
    europrotocol: (@Composable (onReadGuide: () -> Unit, onBack: () -> Unit) -> Unit)? = null,
) {
    val local = model.records.collectAsStateWithLifecycle().value
    val garage = model.garage.collectAsStateWithLifecycle().value
    // Keyed on scopeKey, so opening another vehicle, or going back to the list, starts again at
    // Main.
    val routeState = rememberSaveable(scopeKey) { mutableStateOf(GarageRoute.Main) }
    var route by routeState
    // Set by the edit form while it has unsaved changes; it is reset with the route whenever the
    // tab returns to Main.
    val dirty = rememberSaveable(scopeKey) { mutableStateOf(false) }
    val selectedReport = rememberSaveable { mutableStateOf<String?>(null) }
    // A new controller is made only when routeState changes, that is, when scopeKey changes; the
    // effect below then re-registers it.
    val controller = remember(routeState) { GarageRouteController(dirty, routeState, selectedReport, routeState) }
    // Re-registering on a new wiring generation or controller, and unregistering on dispose, keeps
    // the tab registered under one controller at a time.
    DisposableEffect(wiring.generation, controller) {
        val unregister = wiring.registerTab(AppTab.Garage, controller)
        onDispose(unregister)
    }

    // The checks' cache and archive are read, and pending checks followed, while the tab is shown.
    val cacheRead = remember(checks) { mutableStateOf(Result.success(Unit)) }
    // Both holders are rebuilt when the session changes; cacheRead starts as success, so check
    // screens see no error before the first load.
    val hasLegacyReports = remember(checks) { mutableStateOf(false) }
    if (checks != null) {
        // Network use is allowed only when contentPolicy is on and the tab is not in local check
        // mode; a change in any key restarts the load.
        LaunchedEffect(checks, contentPolicy, localCheckMode) {
            loadGarageChecks(checks, contentPolicy && !localCheckMode, cacheRead, hasLegacyReports)
        }
    }

    // A "check ready" route opens its result over everything else.
    val openCheck = (checkResult?.route as? ShellRoute.Check)?.jobId
    // Only a ShellRoute.Check carries a jobId; any other pending route is left to the code below.
    if (openCheck != null && checks != null) {
        // Closing consumes the pending route, so on the next composition this branch is skipped
        // and the normal route shows.
        val close: () -> Unit = { checkResult?.let(model::consumeRoute) }
        // Starts from the locally held ready report, so a cached result shows at once, then
        // replaces it with what openReadyReport returns, online only outside local check mode.
        val record by produceState(checks.data.readyReport(openCheck), checks, openCheck) {
            value = checks.openReadyReport(openCheck, allowNetwork = !localCheckMode, isCurrent = wiring::isCurrent)
        }
        // Copied to a local value because the delegated property cannot be smart-cast to non-null.
        val ready = record
        if (ready != null) {
            VehicleCheckResultScreen(ready, contentPolicy, checks.archive, onBack = close)
        } else {
            GarageDesignPage {
                GarageDesignHeader(R.string.garage_checks_history, close)
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_check_loading))
            }
        }
        return
    }
    // Records are needed by every screen below, so nothing but a loading state shows until they
    // arrive.
    if (local == null) {
        GarageDesignPage { InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_loading)) }
        return
    }
    // The list is empty unless the garage is Ready, so vehicle is null while loading, after a
    // failure, or when scopeKey names no listed vehicle.
    val vehicles = (garage as? GarageContent.Ready)?.vehicles.orEmpty()
    val vehicle = scopeKey?.let { id -> vehicles.firstOrNull { it.id == id } }
    val toMain = { dirty.value = false; route = GarageRoute.Main }
    // Back is intercepted only off Main; on Main it is left to the enclosing screen.
    if (route != GarageRoute.Main) BackHandler { toMain() }

    when (route) {
        // Edit returns from the whole tab while the registration number is not yet available,
        // drawing nothing for that pass; Add starts from an empty number.
        GarageRoute.Add, GarageRoute.Edit -> VehicleEditScreen(
            local = local,
            vehicle = if (route == GarageRoute.Edit) vehicle else null,
            registration = if (route == GarageRoute.Edit) rememberRegistrationNumber(local, vehicle?.id) ?: return else "",
            onCancel = toMain,
            onDirtyChange = { dirty.value = it },
            recognition = photoRecognition,
            recognitionOffline = localCheckMode,
            onSaved = { saved -> toMain(); onOpenProfileVehicle(saved) },
        )
        GarageRoute.OwnedCheck, GarageRoute.PurchaseCheck -> {
            // A purchase check is for a car not in the garage, so it gets no prefilled target,
            // vehicle id or details; an owned check prefills the VIN (empty if none) and plate.
            val purchase = route == GarageRoute.PurchaseCheck
            OpenVehicleCheckScreen(
                purpose = if (purchase) CheckPurpose.purchase else CheckPurpose.databases,
                initialTarget = if (purchase) null else vehicle?.info?.let { checkTarget(it.vin.orEmpty(), it.plate) },
                session = checks,
                showControls = contentPolicy,
                canSignIn = screen !is Screen.Account,
                onSignIn = model::openProfile,
                onLegacy = { route = GarageRoute.LegacyReports },
                onOpenReport = { id -> model.openRoute(ShellRoute.Check(id)) },
                onBack = toMain,
                vehicleId = if (purchase) null else vehicle?.id,
                vehicleDetails = if (purchase) null else vehicle?.info?.let { vehicleCheckDetails(it.brand, it.modelName, it.year) },
                offline = localCheckMode,
                cacheRead = cacheRead.value,
            )
        }
        // Local check mode limits the legacy list to the local archive.
        GarageRoute.LegacyReports -> LegacyVinReportScreen(checks, localArchiveOnly = localCheckMode, onBack = toMain)
        // The token lambda asks the wiring scope each time it is called rather than capturing one
        // token.
        GarageRoute.FutureCar -> FutureCarScreen(
            local = local,
            showRussianServices = contentPolicy,
            accessToken = { wiring.accessToken() },
            onPromoted = { promoted -> toMain(); onOpenProfileVehicle(promoted) },
            onBack = toMain,
        )
        GarageRoute.Live -> GarageLiveScreen(vehicle?.info?.let(::vehicleName), toMain)
        // When papers or its entry is absent, the route falls back to Main.
        GarageRoute.Documents -> papers?.documents?.invoke(vehicle?.id.orEmpty(), toMain) ?: toMain()
        GarageRoute.Journal -> papers?.journal?.invoke(vehicle?.id.orEmpty(), toMain) ?: toMain()
        // The guide callback returns to Main without clearing the dirty flag, unlike the back
        // callback.
        GarageRoute.Europrotocol -> europrotocol?.invoke({ route = GarageRoute.Main }, toMain) ?: toMain()
        else -> if (scopeKey != null) {
            // Main with a vehicle id shows that vehicle's page; its buttons switch the route
            // directly.
            GarageVehiclePage(local, vehicle, garage, papers, checks != null, europrotocol != null, localCheckMode, contentPolicy, onBack) { route = it }
        } else {
            GarageList(local, garage, model::retryGarage, onOpenProfileVehicle) { route = it }
        }
    }
}

/**
 * Lists the owner's vehicles by garage load state: loading, an error with retry, or rows with
 * name, plate and cropped 56 dp photo; the four action buttons always show below.
 */
@Composable
private fun GarageList(
    local: LocalRecords,
    garage: GarageContent,
    retry: () -> Unit,
    onOpen: (Vehicle) -> Unit,
    go: (GarageRoute) -> Unit,
) {
    GarageDesignPage {
        Text(stringResource(R.string.garage_title), Modifier.testTag("garage-title"))
        when (garage) {
            GarageContent.Loading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_loading))
            is GarageContent.Failed -> InUCarState(
                InUCarStateKind.Error,
                stringResource(garage.error.message),
                action = InUCarStateAction(stringResource(R.string.retry), retry),
            )
            is GarageContent.Ready -> {
                // An empty Ready list shows the empty state; the loop below then adds no rows.
                if (garage.vehicles.isEmpty()) {
                    InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_empty))
                }
                garage.vehicles.forEach { vehicle ->
                    InUCarThumbnailRow(
                        vehicleName(vehicle.info),
                        Modifier.clickable(role = Role.Button) { onOpen(vehicle) },
                        subtitle = formattedOwnerPlate(vehicle.info.plate.orEmpty()).ifEmpty { null },
                        thumbnail = { VehiclePhoto(local, vehicle.info.photoSha256, Modifier.size(56.dp), true) },
                    )
                }
            }
        }
        // No Edit or check entry here, since both need a selected vehicle; the buttons only change
        // the route.
        InUCarButton(stringResource(R.string.profil_add_vehicle), { go(GarageRoute.Add) })
        InUCarButton(stringResource(R.string.garage_purchase_check), { go(GarageRoute.PurchaseCheck) }, style = InUCarButtonStyle.Secondary)
        InUCarButton(stringResource(R.string.garage_future_title), { go(GarageRoute.FutureCar) }, style = InUCarButtonStyle.Text)
        InUCarButton(stringResource(R.string.garage_live_title), { go(GarageRoute.Live) }, style = InUCarButtonStyle.Text)
    }
}

/**
 * Shows one vehicle's photo, facts, market price and its action buttons, or a loading or not-found
 * state when the vehicle is null.
 */
@Composable
private fun GarageVehiclePage(
    local: LocalRecords,
    vehicle: Vehicle?,
    garage: GarageContent,
    papers: GaragePapers?,
    hasChecks: Boolean,
    hasEuroprotocol: Boolean,
    offline: Boolean,
    showLinks: Boolean,
    onBack: () -> Unit,
    go: (GarageRoute) -> Unit,
) {
    GarageDesignPage {
        GarageDesignHeader(R.string.vehicle_default_title, onBack)
        if (vehicle == null) {
            // A null vehicle while the garage loads is still pending; in any other state the id
            // was not found.
            if (garage is GarageContent.Loading) {
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_loading))
            } else {
                InUCarState(InUCarStateKind.NotFound, stringResource(R.string.garage_vehicle_missing))
            }
            // Ends the page after the header and state, so nothing below runs with a null vehicle.
            return@GarageDesignPage
        }
        val info = vehicle.info
        // The box holds a 16:9 space even when no photo is stored and VehiclePhoto draws nothing.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            VehiclePhoto(local, info.photoSha256, Modifier.fillMaxWidth().aspectRatio(16f / 9f), true)
        }
        InUCarCard(Modifier.fillMaxWidth().testTag("garage-vehicle-facts")) {
            Text(vehicleName(info))
            // Each fact line is shown only when present; blank plate and VIN are skipped.
            info.year?.let { Text(stringResource(R.string.garage_vehicle_year, it)) }
            info.plate?.takeIf { it.isNotBlank() }?.let { Text(formattedOwnerPlate(it)) }
            info.vin?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.garage_vehicle_vin, it)) }
            // Mileage goes through formatNumber, so 1250000 km reads as "1 250 000" in the km
            // string.
            info.mileageKm?.let { Text(stringResource(R.string.garage_classic_km, formatNumber(it.toLong()))) }
        }
        VehicleMarketPriceCard(local, vehicle, offline, showLinks)
        InUCarButton(stringResource(R.string.garage_edit_vehicle), { go(GarageRoute.Edit) }, style = InUCarButtonStyle.Secondary)
        // Papers, checks and europrotocol buttons appear only when GarageTab was given that
        // feature, matching the routes it can open.
        if (papers != null) {
            InUCarButton(
                papers.caption ?: stringResource(R.string.garage_papers),
                { go(GarageRoute.Documents) },
                style = InUCarButtonStyle.Secondary,
            )
        }
        if (hasChecks) {
            InUCarButton(stringResource(R.string.garage_owned_check), { go(GarageRoute.OwnedCheck) }, style = InUCarButtonStyle.Secondary)
            InUCarButton(stringResource(R.string.garage_legacy_title), { go(GarageRoute.LegacyReports) }, style = InUCarButtonStyle.Text)
        }
        if (hasEuroprotocol) {
            InUCarButton(stringResource(R.string.garage_europrotocol), { go(GarageRoute.Europrotocol) }, style = InUCarButtonStyle.Text)
        }
        // Live is always offered, as on the list, and gets this vehicle's name.
        InUCarButton(stringResource(R.string.garage_live_title), { go(GarageRoute.Live) }, style = InUCarButtonStyle.Text)
    }
}

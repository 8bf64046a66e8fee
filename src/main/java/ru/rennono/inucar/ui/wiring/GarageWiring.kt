/*
 * Composes the garage screen, its privacy screen and root-level effects for a wiring scope, and
 * supplies VIN refresh, VIN status and account purge hooks. rememberChecks builds one
 * VehicleCheckSession for each context, generation, handle and permission-offer combination. Its
 * network calls, prompts and reconcile enqueues all pass through canQuery, which reads the latest
 * scope and network flag when it is called. Garage and Privacy both use that session; Garage also
 * assembles papers and photo recognition before handing everything to GarageTab. RootEffects
 * re-reads the check archive on each notification-permission emission while the lifecycle is
 * STARTED, and enqueues a reconcile worker when one is needed.
 */
package ru.rennono.inucar.ui.wiring

import android.app.Application
import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.io.IOException
import java.util.concurrent.CancellationException

import ru.rennono.inucar.feature.account.AppContentPolicy
import ru.rennono.inucar.feature.dossier.OpenVehicleCheckClient
import ru.rennono.inucar.feature.dossier.VehicleCheckArchive
import ru.rennono.inucar.feature.dossier.VehicleCheckReconcileWorker
import ru.rennono.inucar.feature.dossier.VehicleCheckSession
import ru.rennono.inucar.feature.dossier.VehicleVinRefresh
import ru.rennono.inucar.feature.dossier.canPostCheckNotifications
import ru.rennono.inucar.feature.dossier.garageDebugEntry
import ru.rennono.inucar.feature.dossier.LocalVehicleCheckFixture
import ru.rennono.inucar.feature.dossier.needsVehicleCheckReconciliation
import ru.rennono.inucar.feature.dossier.rememberVehicleCheckOffline
import ru.rennono.inucar.feature.dossier.vehicleCheckOffline
import ru.rennono.inucar.feature.dossier.VehicleCheckPrivacyScreen
import ru.rennono.inucar.feature.garage.GaragePapers
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.feature.handbook.HandbookReferenceRefresh
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.papers.documents.rememberPapersEntryCaption
import ru.rennono.inucar.feature.service.ServiceVinStatus
import ru.rennono.inucar.ui.GarageTab
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.ShellRoute

/**
 * Wiring for the garage: vehicle-check sessions, photo recognition and the
 * papers archive.
 */
internal object GarageWiring : GarageWire {

    /**
     * Builds every dependency of GarageTab from the scope, gating network use on the content
     * policy and offline mode.
     */
    @Composable
    override fun Garage(scope: WiringScope, vehicleId: String?, onBack: () -> Unit) {
        val context = LocalContext.current
        // A declared UI-test fixture is shown once before the garage itself.
        val localFixtureDeclared =
            garageDebugEntry(context, "ui-test-local-fixtures") &&
            garageDebugEntry(context, "ui-test-vehicle-report")
        // The flag is saveable, so the fixture is not shown again after recreation; the early
        // return skips all garage composition until the fixture's callback sets it.
        if (localFixtureDeclared) {
            var localFixtureShown by rememberSaveable { mutableStateOf(false) }
            if (!localFixtureShown) {
                LocalVehicleCheckFixture { localFixtureShown = true }
                return
            }
        }
        val pendingRoute by scope.model.pendingRoute.collectAsStateWithLifecycle()
        val navigation by scope.model.navigation.collectAsStateWithLifecycle()
        // Non-null only while the Garage tab is selected and the pending route is active for this
        // generation and is a Check route; a Check route pending from an older generation yields
        // null.
        val openCheck = pendingRoute
            ?.takeIf { navigation.selectedTab == AppTab.Garage }
            ?.takeIf { it.isActive(scope.generation) && it.route is ShellRoute.Check }
        // retryCaption bumps this saveable counter, and the new value is passed to
        // rememberPapersEntryCaption on the next composition.
        var journalRefresh by rememberSaveable { mutableIntStateOf(0) }
        val journal = rememberPapersEntryCaption(journalRefresh)
        val content = AccountWiring.contentPolicy(scope)
        val vehicleCheckOffline = rememberVehicleCheckOffline(
            (scope.screen as? Screen.Account)?.offlineLocal == true,
        )
        // This is the only caller that offers the notification prompt, and it allows network only
        // when content is permitted and the screen is not offline.
        val checks = rememberChecks(
            scope = scope,
            offerPermission = true,
            allowNetwork = content && !vehicleCheckOffline,
        )
        val recognition = rememberPhotoRecognition(scope)
        // Keyed on recognition, so the gateway is rebuilt only when a different recognition
        // instance arrives.
        val photoRecognition = remember(recognition) {
            VehicleRecognitionGateway.forGarage(recognition)
        }
        val papers = GaragePapers(
            locked = journal.locked,
            caption = journal.text,
            documents = { id, close -> PapersWiring.Documents(scope, id, close) },
            journal = { id, close -> PapersWiring.JournalInfo(scope, id, close) },
            gate = { _, _, _, _ -> },
            temporarilyUnavailable = journal.temporarilyUnavailable,
            captionColor = journal.color,
            retryCaption = { journalRefresh++ },
        )
        GarageTab(
            screen = scope.screen,
            scopeKey = vehicleId,
            model = scope.model,
            contentPolicy = content,
            papers = papers,
            photoRecognition = photoRecognition,
            checks = checks,
            checkResult = openCheck,
            localCheckMode = vehicleCheckOffline,
            onBack = onBack,
            onOpenProfileVehicle = if (navigation.selectedTab == AppTab.Profile) {
                // Opening a vehicle from the Profile tab uses openProfileVehicle; any other
                // selected tab uses openVehicle.
                scope.model::openProfileVehicle
            } else {
                scope.model::openVehicle
            },
            europrotocol = { readGuide, back ->
                PapersWiring.Europrotocol(scope, null, readGuide, back)
            },
            wiring = scope,
        )
    }

    @Composable
    override fun Privacy(scope: WiringScope, onBack: () -> Unit) {
        // Uses the defaults, so this session never prompts for notifications, and its queries
        // still depend on canQuery's live scope and offline checks.
        VehicleCheckPrivacyScreen(session = rememberChecks(scope), onBack = onBack)
    }

    @Composable
    override fun RootEffects(scope: WiringScope) {
        // HandbookReferenceRefresh is composed only when euroAcceptanceDependencies() returns
        // null.
        if (euroAcceptanceDependencies() == null) {
            HandbookReferenceRefresh()
        }
        val context = LocalContext.current.applicationContext
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val contentPolicy = AccountWiring.contentPolicy(scope)
        val offline = rememberVehicleCheckOffline(
            scope.account?.offlineLocal == true,
        )
        val handle = scope.handle
        // When any of these conditions turns false, the LaunchedEffect leaves composition and its
        // running collection is cancelled.
        if (handle != null && contentPolicy && !offline) {
            // A new generation, handle or lifecycle restarts the effect.
            LaunchedEffect(scope.generation, handle, lifecycle) {
                // The block is cancelled below STARTED and started again on return, so each start
                // creates a fresh archive and a new permission collection.
                lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    val archive = VehicleCheckArchive(context, handle.accountId, scope::isCurrent)
                    AccountWiring.notificationPermissions(context).collect {
                        try {
                            val data = archive.openChecks()
                            // The scope, the content policy and offline mode are checked again at
                            // each emission, because the values read at composition may be stale
                            // by then.
                            if (needsVehicleCheckReconciliation(
                                    data = data,
                                    permitted = canPostCheckNotifications(context),
                                ) &&
                                scope.isCurrent() &&
                                AppContentPolicy.get(context).showsRussianServices() &&
                                !vehicleCheckOffline(context,
                                    (scope.screenState.value as? Screen.Account)?.offlineLocal == true,
                                )
                            ) {
                                VehicleCheckReconcileWorker.enqueue(context, handle.accountId)
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that stopping the lifecycle or the
                            // effect is not swallowed by the generic catch below.
                            throw e
                        } catch (e: Exception) {
                            // Reconciliation is best effort.
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the scope has no records.
     */
    override suspend fun refreshVin(scope: WiringScope, vehicleId: String, vin: String) {
        val source = scope.records ?: return
        // allowNetwork is evaluated once from the current screen state when this call starts.
        VehicleVinRefresh.refresh(
            local = source,
            vehicleId = vehicleId,
            rawVin = vin,
            isCurrent = scope::isCurrent,
            context = scope.model.getApplication<Application>(),
            allowNetwork = !vehicleCheckOffline(scope.model.getApplication<Application>(),
                (scope.screenState.value as? Screen.Account)?.offlineLocal == true,
            ),
            requestScope = scope.model.viewModelScope,
            generation = scope.generation,
        )
    }

    @Composable
    override fun vinStatus(scope: WiringScope, vehicleId: String, vin: String): ServiceVinStatus? {
        // Returns null without records, or when no status is known for this vehicle and VIN.
        val source = scope.records ?: return null
        return VehicleVinRefresh.status(
            local = source,
            vehicleId = vehicleId,
            vin = vin,
            generation = scope.generation,
        )?.serviceStatus
    }

    override suspend fun purge(context: Context, accountId: String) {
        // Removes the account's reconcile work by delegating to the worker.
        VehicleCheckReconcileWorker.purge(context, accountId)
    }

    /** Vehicle-check session bound to the active account's archive, or null without a matching session. */
    @Composable
    private fun rememberChecks(
        scope: WiringScope,
        offerPermission: Boolean = false,
        allowNetwork: Boolean = true,
    ): VehicleCheckSession? {
        val context = LocalContext.current.applicationContext
        // These holders let the long-lived session lambdas read the newest scope and allowNetwork
        // without rebuilding the session; they are created before the early returns.
        val latestScope = rememberUpdatedState(scope)
        val latestAllowNetwork = rememberUpdatedState(allowNetwork)
        // Returns null without a handle or when the records belong to another account, for example
        // handle account A with records for B.
        val handle = scope.handle ?: return null
        if (scope.records?.accountId != handle.accountId) return null
        // Changes of allowNetwork or other scope fields do not rebuild the session, because
        // canQuery reads them through the updated-state holders.
        return remember(context, scope.generation, handle, offerPermission) {
            // Every call reads the latest network flag, whether the scope is current, and the live
            // offline state, so every guard below reflects the moment it runs.
            fun canQuery(): Boolean = latestAllowNetwork.value &&
                latestScope.value.isCurrent() &&
                !vehicleCheckOffline(context,
                    (latestScope.value.screenState.value as? Screen.Account)?.offlineLocal == true,
                )
            // The archive's currency check is bound to the scope captured at creation, not to
            // latestScope.
            val archive = VehicleCheckArchive(context, handle.accountId, scope::isCurrent)
            VehicleCheckSession(
                archive = archive,
                client = OpenVehicleCheckClient(
                    authorized = { block ->
                        if (!canQuery()) throw IOException("Vehicle check is in local mode")
                        AccountWiring.withSession(handle) { token ->
                            if (!canQuery()) throw IOException("Vehicle check is in local mode")
                            // canQuery is checked before and after getting the session, so a
                            // switch to local mode while the token is fetched throws IOException
                            // before block runs.
                            block(token)
                        }
                    },
                ),
                onPending = {
                    if (offerPermission && canQuery()) {
                        // Prompt only if notifications were never asked for.
                        if (!ReminderScheduler.get(context).wasAsked()) {
                            // The prompt goes through the latest scope's permissions; a reconcile
                            // is enqueued only if the user grants it and queries are still
                            // allowed.
                            latestScope.value.permissions.notifications { granted ->
                                if (granted && canQuery()) {
                                    VehicleCheckReconcileWorker.enqueue(context, handle.accountId)
                                }
                            }
                        }
                    }
                },
                onReconcile = {
                    if (canQuery()) {
                        // Reconciliation requests are dropped whenever canQuery is false at that
                        // moment.
                        VehicleCheckReconcileWorker.enqueue(context, handle.accountId)
                    }
                },
            )
        }
    }
}

/*
 * Wires the Try-on tab into the app's wiring scope. Every public screen entry funnels into one
 * private composable, each with different starting arguments. Callbacks handed to the tab read the
 * newest scope through a State holder and check that both the captured and live scopes are current
 * before acting, so a stale generation does nothing. Vehicle hints from the tab are confirmed in
 * memory, written on a single-lane IO dispatcher, and read back for the Service tab. Root effects
 * track foreground state and re-enable notices, while sessionReady and purge handle per-account
 * background work.
 */
package ru.rennono.inucar.ui.wiring

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.dossier.rememberVehicleCheckOffline
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.service.ServiceVehicleHint
import ru.rennono.inucar.feature.tryon.LocalTryOnCameraRequest
import ru.rennono.inucar.feature.tryon.TryOnBackground
import ru.rennono.inucar.feature.tryon.TryOnNotices
import ru.rennono.inucar.feature.tryon.TryOnResultRoute
import ru.rennono.inucar.feature.tryon.TryOnSessionHints
import ru.rennono.inucar.feature.tryon.TryOnStudioEntry
import ru.rennono.inucar.feature.tryon.TryOnTab
import ru.rennono.inucar.feature.tryon.TryOnVehicleFields
import ru.rennono.inucar.feature.tryon.TryOnVehicleHintStore
import ru.rennono.inucar.feature.tryon.loadForTryOn
import ru.rennono.inucar.feature.tryon.toVehicleHint
import ru.rennono.inucar.ui.personalNavigationKey
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.shell.TabRouteController

/** Composition for the mounted Try-on tab and its account-bound side effects. */
object TryOnWiring : TryOnWire {
    /**
     * A view of Dispatchers.IO that runs at most one task at a time, so hint writes from quick
     * successive commits never overlap on the store.
     */
    private val hintWrites = Dispatchers.IO.limitedParallelism(1)

    /**
     * A new store is built on every call, over the "tryon-results" folder in noBackupFilesDir,
     * which Android excludes from automatic backup.
     */
    fun vehicleHints(context: Context): TryOnVehicleHintStore =
        TryOnVehicleHintStore(File(context.noBackupFilesDir, "tryon-results"))

    @Composable
    override fun TryOn(scope: WiringScope, entry: TryOnEntry, onBack: () -> Unit,) {
        // Only this entry passes the caller's entry through; the other screens always use
        // TryOnEntry.Personal.
        TryOnScreen(scope, entry, onBack)
    }

    @Composable
    fun SavedLook(scope: WiringScope, lookId: String, onBack: () -> Unit,) {
        TryOnScreen(scope, TryOnEntry.Personal, onBack, lookId = lookId)
    }

    @Composable
    fun VehiclePhoto(scope: WiringScope, vehicleId: String, onBack: () -> Unit,) {
        TryOnScreen(scope, TryOnEntry.Personal, onBack, vehicleId = vehicleId)
    }

    @Composable
    fun CloudGarage(scope: WiringScope, onBack: () -> Unit,) {
        // Without a session handle, or for a stale scope, nothing is composed.
        if (scope.handle == null || !scope.isCurrent()) return
        TryOnScreen(scope, TryOnEntry.Personal, onBack, openCloudGarage = true)
    }

    @Composable
    private fun TryOnScreen(
        scope: WiringScope,
        entry: TryOnEntry,
        onBack: () -> Unit,
        lookId: String? = null,
        vehicleId: String? = null,
        openCloudGarage: Boolean = false,
    ) {
        val resumeEntry = entry as? TryOnEntry.Resume
        // A pending route is kept only for a Resume entry whose event is still active for this
        // generation; other entries leave every route value null.
        val pendingRoute = resumeEntry?.event?.takeIf { it.isActive(scope.generation) }
        val activeRoute = pendingRoute?.route
        val render = activeRoute as? ShellRoute.Render
        val generation = scope.generation
        val initialResult = remember(pendingRoute?.id, generation) {
            render?.let { TryOnResultRoute.parse("inucar://render/${it.jobId}", scope.handle?.accountId) }
        }
        // Callbacks remembered per generation read this holder's value, so they see the newest
        // scope even when the scope changes without a new generation.
        val callbackScope = rememberUpdatedState(scope)
        val context = LocalContext.current
        val appContext = context.applicationContext
        val resultTitle = stringResource(R.string.tryon_result)
        val recognition = rememberPhotoRecognition(scope)
        val offlineMode = rememberVehicleCheckOffline(scope.account?.offlineLocal == true)
        val onGetToken = remember(generation) { tokenHandler(callbackScope) }
        val onRefreshToken = remember(generation) { refreshHandler(callbackScope) }
        val studio = entry as? TryOnEntry.Studio
        val studioEntry = studio?.entry
        // A studio entry is kept only when its account id equals the session handle's account id.
        val scopedStudio = studioEntry?.takeIf { it.accountId == scope.handle?.accountId }
        // The quote callback is rebuilt only when the holder or the captured entry changes.
        val callbackStudio = scopedStudio?.let { captured ->
            val onOpenQuote = remember(callbackScope, captured) {
                studioHandler(callbackScope, captured)
            }
            TryOnStudioEntry(captured.accountId, captured.car, captured.changeCar, onOpenQuote)
        }
        // A studio entry that belongs to another account renders nothing.
        if (studioEntry != null && callbackStudio == null) return
        // The controller is registered under whatever scope is live at the time of the call, not
        // the one seen at composition.
        val onRegisterTab = remember(generation) {
            { controller: TabRouteController -> callbackScope.value.registerTab(AppTab.TryOn, controller) }
        }
        val languageTag = AppLanguage.forConfiguration(LocalConfiguration.current).tag
        // Changing the records presence, account id, language, look id, vehicle id, studio mode or
        // cloud-garage flag discards the tab's remembered state and builds it again.
        key(
            personalNavigationKey(scope.records != null, scope.handle?.accountId, languageTag),
            lookId, vehicleId, callbackStudio != null, openCloudGarage,
        ) {
        // Gives the tab's descendants the scope's camera permission request.
        CompositionLocalProvider(LocalTryOnCameraRequest provides scope.permissions.camera) {
            TryOnTab(
                modifier = Modifier,
                onGetToken = onGetToken,
                onOpenSignIn = scope.model::openSignIn,
                onOpenResult = initialResult,
                onConsumeResult = remember(pendingRoute, scope) {
                    { pendingRoute?.let(scope.model::consumeRoute) }
                },
                studioEntry = callbackStudio,
                getPriceQuote = when {
                    // In studio mode no quote gateway is passed.
                    callbackStudio != null -> null
                    else -> DirectoryWiring.quoteGateway(scope)
                },
                onRefreshToken = onRefreshToken,
                handle = scope.handle,
                initialResultId = pendingRoute?.id,
                onVehicleCommitted = remember(callbackScope, callbackStudio, scope, appContext) {
                    { fields: TryOnVehicleFields? ->
                        val live = callbackScope.value
                        // The commit is acted on only outside studio mode, with a signed-in live
                        // scope, both scopes current, and fields that convert to a hint.
                        val readySession = live.handle?.accountId
                        if (callbackStudio == null && readySession != null && scope.isCurrent() &&
                            live.isCurrent() && fields?.toVehicleHint() != null
                        ) {
                            // The hint is confirmed for the generation first, so it is visible
                            // before the file write finishes.
                            TryOnSessionHints.confirm(live.generation, fields)
                            // The write runs in the model's viewModelScope, so clearing the
                            // ViewModel cancels a write that has not yet run.
                            live.model.viewModelScope.launch(hintWrites) {
                                persistVehicleHint(live, appContext, readySession, fields)
                            }
                        }
                    }
                },
                onRegisterTab = if (callbackStudio != null || openCloudGarage) null else onRegisterTab,
                onRequestNoticeAccess = remember(callbackScope, scope, appContext) {
                    {
                        // Reads the newest scope at tap time; with no account id the request does
                        // nothing.
                        val live = callbackScope.value
                        live.handle?.accountId?.let { accountId ->
                            if (scope.isCurrent() && live.isCurrent()) {
                                // On SDK levels below 33 requiresPermission is false; the other
                                // inputs are the account's notice setting, whether the reminder
                                // prompt was asked, and the current grant.
                                val needsRequest = shouldRequestTryOnNotifications(
                                    requiresPermission = Build.VERSION.SDK_INT >= 33,
                                    enabled = TryOnNotices.enabled(appContext, accountId),
                                    asked = ReminderScheduler.get(appContext).wasAsked(),
                                    granted = ContextCompat.checkSelfPermission(
                                        appContext, Manifest.permission.POST_NOTIFICATIONS
                                    ) == PackageManager.PERMISSION_GRANTED,
                                )
                                // The permission request is started with an empty callback, so its
                                // outcome is not handled here.
                                if (needsRequest) live.permissions.notifications.invoke { }
                            }
                        }
                        // Makes the lambda return Unit whatever the let block yields.
                        Unit
                    }
                },
                onBack = onBack
                    .takeIf { callbackStudio != null || lookId != null || vehicleId != null || openCloudGarage },
                initialLookId = lookId,
                initialVehicleId = vehicleId,
                recognition = recognition,
                offlineMode = offlineMode,
                onOpenAccount = studio?.onOpenAccount ?: scope.model::openProfile,
                openCloudGarage = openCloudGarage,
                onOpenCloudGarage = remember(callbackScope, scope, context, resultTitle) {
                    // Rebuilt when the holder, scope, context or localized result title changes.
                    cloudGarageHandler(callbackScope, scope, context, resultTitle)
                },
                showsStudioControls = euroAcceptanceDependencies() == null,
            )
        }
        }
    }

    @Composable
    override fun rememberVehicleHint(scope: WiringScope): ServiceVehicleHint? {
        val context = LocalContext.current.applicationContext
        val accountId = scope.handle?.accountId
        // The store is built once per application context instead of on each recomposition.
        val hints = remember(context) { vehicleHints(context) }
        val hint = rememberTryOnVehicleHint(hints, accountId, scope.generation)
        // A hint loaded for a scope that is no longer current is hidden.
        return hint.takeIf { scope.isCurrent() }
    }

    /**
     * Tracks the app's foreground state for Try-on notices and re-runs the root checks whenever
     * the generation changes, the app resumes or the notification permission changes.
     */
    @Composable
    override fun RootEffects(scope: WiringScope) {
        val context = LocalContext.current.applicationContext
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val callbackScope = rememberUpdatedState(scope)
        // Seeds the foreground flag from the lifecycle's current state when first composed or when
        // the lifecycle changes, before any start or stop event arrives.
        DisposableEffect(lifecycle) {
            TryOnNotices.setForeground(
                lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED),
            )
            onDispose { }
        }
        LifecycleEventEffect(Lifecycle.Event.ON_START) {
            TryOnNotices.setForeground(true)
        }
        LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
            TryOnNotices.setForeground(false)
        }
        // Resets to zero for each generation; every ON_RESUME increments it and restarts the
        // effect below.
        val resumeTick = remember(scope.generation) { mutableIntStateOf(0) }
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick.intValue++ }
        // Collected only while the lifecycle is active, and reads false until the flow emits.
        val grantedPermission = remember(context) { AccountWiring.notificationPermissions(context) }
            .collectAsStateWithLifecycle(initialValue = false)
        LaunchedEffect(scope.generation, resumeTick.intValue, grantedPermission.value) {
            val captured = scope
            // A scope that went stale before the effect ran does nothing.
            if (!captured.isCurrent()) return@LaunchedEffect
            // A tick above zero means at least one resume in this generation. For example, after
            // the user grants the permission in system settings and returns, ON_RESUME sets the
            // tick to 1, the prompt was asked, the SDK is 33 or later and the grant holds, so
            // notices are enabled for the account.
            if (resumeTick.intValue > 0 &&
                ReminderScheduler.get(context).wasAsked() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                TryOnNotices.setEnabled(context, captured.handle?.accountId, true)
            }
            // Notice taps reach the tab through MainActivity's intent routing (TryOnEntry.Resume).
        }
    }

    /** Enqueues pending Try-on work for the restored account. */
    override suspend fun sessionReady(scope: WiringScope) {
        // Without a session handle nothing is enqueued.
        val session = scope.handle ?: return
        if (!scope.isCurrent()) return
        // Enqueued against the application from the model, not an activity context.
        TryOnBackground.enqueuePending(scope.model.getApplication(), session.accountId)
    }

    /** Runs the account purge on the IO dispatcher. */
    override suspend fun purge(context: Context, accountId: String) {
        // The purge is moved to Dispatchers.IO, and the caller suspends until it finishes.
        withContext(Dispatchers.IO) {
            purgeTryOnResults(accountId, context)
        }
    }
}

/** The current session's token for try-on requests; null when the scope went stale. */
private fun tokenHandler(live: State<WiringScope>): suspend () -> String? = { tryOnAccessToken(live) }

/** Refreshes a rejected token, only for the live scope's own account. */
private fun refreshHandler(live: State<WiringScope>): suspend (String, String) -> String? = { owner, rejected ->
    val scope = live.value
    scope.handle?.takeIf { scope.isCurrent() && it.accountId == owner }?.let { AccountWiring.refreshAfter401(it, rejected) }
}

/** Saves a studio-entry result to the studio's book while the session is still the entry's. */
private fun studioHandler(live: State<WiringScope>, source: TryOnStudioEntry): suspend (String, String, ByteArray) -> Boolean =
    { title, subtitle, bytes -> saveStudioLook(live, source, title, subtitle, bytes) }

/** Opening the cloud garage also reconciles the account's pending renders in the background. */
private fun cloudGarageHandler(live: State<WiringScope>, scope: WiringScope, context: Context, resultTitle: String): () -> Unit = {
    val current = live.value
    val owner = current.handle?.accountId
    if (owner != null && current.isCurrent() && scope.isCurrent()) {
        // The owner is captured before launch, so the enqueue targets the account seen at the tap
        // even if the session changes later.
        current.model.viewModelScope.launch { loadForTryOn { TryOnBackground.enqueuePending(context.applicationContext, owner) } }
    }
}

/** Stores the vehicle hint for the Service tab, only for the live scope's account. */
private fun persistVehicleHint(live: WiringScope, context: Context, owner: String, fields: TryOnVehicleFields) {
    // Checked again because the write runs later on hintWrites, and the session may have changed
    // or signed out after the commit.
    if (!live.isCurrent() || live.handle?.accountId != owner) return
    // Builds a fresh store from the context and records the fields under the owner's account id.
    loadForTryOn { TryOnWiring.vehicleHints(context).remember(owner, fields) }
}

/** Removes the account's try-on files, work and notices. */
private suspend fun purgeTryOnResults(accountId: String, context: Context) = tryOnPurge(accountId, context)

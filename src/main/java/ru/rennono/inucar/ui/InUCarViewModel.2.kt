/*
 * Drives the app shell from the session manager's state: each session state reaches showSession,
 * which picks the screen and, through setRecords, swaps the per-account LocalRecords, the
 * navigation, the garage observer, the reminders and the background sync loop. Every records
 * change mints a new generation string. WiringScope, isCurrent, updateAccount, the tab registry
 * and the permission replies compare against that generation, so work begun under older records or
 * an older handle is ignored. Email, Telegram and Europrotocol sign-in share one SignInState,
 * which lives either in the Guest screen or in the captive euroEmailSignIn flow. Account deletion
 * runs as its own job-driven flow.
 */
package ru.rennono.inucar.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.ClientOrder
import ru.rennono.inucar.data.EmailCodeFormat
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionClearReason
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStorageFailure
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.data.StudioStatus
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.WalletEnvelope
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.local.ClientContractStore
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.AccountBlobWorkOwner
import ru.rennono.inucar.data.sync.AccountSyncBlobUploads
import ru.rennono.inucar.data.sync.AccountSyncEngine
import ru.rennono.inucar.data.sync.SyncTransport
import ru.rennono.inucar.feature.account.AccountDeletionFlow
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.ClientContractPdf
import ru.rennono.inucar.feature.account.ClientSignatureFlow
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.feature.account.hasTelegram
import ru.rennono.inucar.feature.account.normalizedCode
import ru.rennono.inucar.feature.account.normalizedEmail
import ru.rennono.inucar.feature.account.purgeClientContractExports
import ru.rennono.inucar.feature.dossier.clearRegistrationSiteData
import ru.rennono.inucar.feature.dossier.postRegistrationProfileCleanup
import ru.rennono.inucar.feature.dossier.reconcileCachedCheckNotifications
import ru.rennono.inucar.feature.dossier.registrationProfileUsed
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.ui.profile.ProfileIdentity
import ru.rennono.inucar.ui.profile.ProfileIdentityStore
import ru.rennono.inucar.ui.profile.SignInProvider
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.BackAction
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.shell.StudioMemberMode
import ru.rennono.inucar.ui.shell.TabControllers
import ru.rennono.inucar.ui.shell.TabNavigation
import ru.rennono.inucar.ui.shell.TabRouteController
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.WiringScope
import ru.rennono.inucar.ui.wiring.euroAcceptanceDependencies

/** Owns authentication, email input, Telegram handoff, and deletion state across activity recreation. */
@OptIn(ExperimentalCoroutinesApi::class)
class InUCarViewModel(
	application: Application,
	private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
	internal val api = InUCarApi()
	/**
	 * When euroAcceptance is non-null it supplies the sessions, the records root and the
	 * preferences name. In that case identity saving, blob uploads, reminders, the welcome and
	 * scope-exit hooks are all skipped throughout this class.
	 */
	private val euroAcceptance = euroAcceptanceDependencies()

	private val identities = ProfileIdentityStore(application)

	/**
	 * Without euroAcceptance, the session manager comes from AccountWiring.sessions, which is
	 * given a factory that builds a SessionManager over SessionStore and the API's refresh and
	 * logout calls.
	 */
	private val sessions = euroAcceptance?.sessions
		?: AccountWiring.sessions(application) {
			SessionManager(
				SessionStore(application),
				api::refresh,
				api::logout,
			)
		}

	/**
	 * Records live in a "records" folder under the euroAcceptance root, or otherwise in
	 * filesDir/inucar_data.
	 */
	private val recordsRoot = euroAcceptance?.root?.resolve("records")
		?: application.filesDir.resolve("inucar_data")
	internal val reminders = ReminderScheduler.get(application)
	/**
	 * Holds the route bound to the current generation until the shell consumes it. setRecords
	 * clears it on every records change.
	 */
	private val currentRoute = MutableStateFlow<PendingRoute?>(null)
	val pendingRoute = currentRoute.asStateFlow()
	/**
	 * Holds a studio Join invitation. Its generation is null when it arrives before records exist,
	 * and setRecords binds it later.
	 */
	private val currentInvitation = MutableStateFlow<PendingRoute?>(null)
	val memberRoute = currentInvitation.asStateFlow()
	private val currentOrder = MutableStateFlow<PendingRoute?>(null)
	val orderRoute = currentOrder.asStateFlow()
	/**
	 * Tab controllers are registered per generation. They are cleared whenever a new generation is
	 * minted or the navigation locale changes.
	 */
	private val tabControllers = TabControllers()
	/**
	 * Random token that setRecords replaces on every records change. Anything tagged with an older
	 * value (scopes, tab registrations, permission replies, email attempts) no longer counts as
	 * current.
	 */
	private var generation = UUID.randomUUID().toString()
	/**
	 * Keyed by permission name. Each entry keeps the generation that asked, so a reply that
	 * arrives after records change is dropped instead of delivered.
	 */
	private val permissionReplies = mutableMapOf<String, Pair<String, (Boolean) -> Unit>>()
	/**
	 * Cache of stores keyed by lowercased account id, with the null key for the device (guest)
	 * records. The same instance is returned each time, so the === checks against currentRecords
	 * hold.
	 */
	private val recordStores = mutableMapOf<String?, LocalRecords>()
	/**
	 * The screen handle whose account owns the current records, as set by setRecords. wiringScope
	 * hands out records only when the screen's handle is this exact instance.
	 */
	private var scopeHandle: SessionHandle? = null
	private val currentRecords = MutableStateFlow<LocalRecords?>(null)
	val records = currentRecords.asStateFlow()
	/**
	 * The scope of the previous records, handed to AccountWiring.onScopeExit when the records
	 * change.
	 */
	private var lastScope: WiringScope? = null
	private val currentGarage = MutableStateFlow<GarageContent>(GarageContent.Loading)
	val garage = currentGarage.asStateFlow()
	private var garageObserver: Job? = null
	private var reminderObserver: Job? = null
	private var deferredRoute: Job? = null
	/**
	 * A route held because no records exist yet or because it waits for sign-in. setRecords
	 * dispatches it once records attach.
	 */
	private var waitingRoute: PendingRoute? = null
	private var navigationLocale: String? = null

	/**
	 * Read by the sync loop and by cached-check reconciliation to learn whether the app is in the
	 * foreground.
	 */
	internal val foreground = MutableStateFlow(false)
	/**
	 * Wake handle of the running account sync loop. It is null while no loop runs, and then
	 * wakeSync does nothing.
	 */
	private var syncWakeups: AccountSyncWakeups? = null
	private var telegramJob: Job? = null
	/**
	 * Bot URL of the current sign-in Telegram challenge. reopenTelegram resends it and
	 * isCurrentTelegramLink matches against it.
	 */
	private var telegramLink: String? = null
	private var profileEmailJob: Job? = null
	/**
	 * Set by continueWithoutSignIn so that a later Restoring state keeps the device records
	 * instead of detaching them.
	 */
	private var useGuestRecords = false
	/**
	 * The handle last applied by showSession. A change of identity closes the client order,
	 * reattaches studio member mode and may clear the deletion flow.
	 */
	private var displayedHandle: SessionHandle? = null
	/**
	 * Updated with every session state outside euroAcceptance. The callback it is given cancels
	 * blob uploads for an account id.
	 */
	private val blobWorkOwner = AccountBlobWorkOwner { accountId ->
		AccountSyncBlobUploads.cancel(application, accountId)
	}
	/**
	 * The handle the deletion flow belongs to. runDeletion shows a failure only while this field
	 * is still the same handle.
	 */
	private var deletionHandle: SessionHandle? = null
	private var deletionTelegramLink: String? = null
	private val currentDeletion = MutableStateFlow<AccountDeletionFlow?>(null)
	val deletion = currentDeletion.asStateFlow()
	private val currentClientSigning = MutableStateFlow<ClientSignatureFlow?>(null)
	val clientSigning = currentClientSigning.asStateFlow()
	private val cacheDir = application.cacheDir
	private val clientPdf = ClientContractPdf(cacheDir)
	private var deletionJob: Job? = null
	/**
	 * Records kept after a confirmed deletion so retryDeletionCleanup can run the local cleanup
	 * again.
	 */
	private var deletionCleanupRecords: LocalRecords? = null
	/**
	 * An invite code received while the screen is Starting or RestoreFailed. It is replayed on
	 * SignedOut and dropped on Active.
	 */
	private var pendingInviteBeforeRestore: String? = null
	private var resumeClientSignIn = false
	internal val studioMember = StudioMemberMode(application, viewModelScope, sessions, api)
	private var syncJob: Job? = null
	/**
	 * Link of the open client order route, or null when no order route is set or it holds another
	 * route.
	 */
	private val clientOrder get() = currentOrder.value?.let { it.route as? ShellRoute.Order }?.link

	private val currentScreen = MutableStateFlow<Screen>(Screen.Starting)
	val screen = currentScreen.asStateFlow()
	/**
	 * Stores the welcome flag, the pending invite, the selected tab and the set of accounts
	 * awaiting deletion cleanup. The file name comes from the euroAcceptance root when present.
	 */
	private val shellPreferences = application.getSharedPreferences(
		euroAcceptance?.root?.name ?: "inucar_shell",
		Context.MODE_PRIVATE,
	)
	private val currentWelcome = MutableStateFlow(false)
	val welcome = currentWelcome.asStateFlow()
	/**
	 * Restores the tab from the saved state first and from the preferences second.
	 */
	private val currentNavigation = MutableStateFlow(
		TabNavigation.restore(
			savedState[SELECTED_TAB],
			shellPreferences.getString(SELECTED_TAB, null),
		),
	)
	val navigation = currentNavigation.asStateFlow()
	private val currentEuroEmailSignIn = MutableStateFlow<EuroEmailSignIn?>(null)
	val euroEmailSignIn = currentEuroEmailSignIn.asStateFlow()
	private var euroEmailJob: Job? = null
	/**
	 * Account id verified through the Europrotocol email flow. setRecords compares it with the
	 * attached handle to decide whether the Europrotocol resumes.
	 */
	private var euroVerifiedAccount: String? = null
	private val emailSignInAttempts = EmailSignInAttempts()
	/**
	 * Holds the generation in which a Europrotocol sign-in finished with the verified account. It
	 * is null otherwise.
	 */
	private val resumedEuroprotocol = MutableStateFlow<String?>(null)
	val europrotocolAfterSignIn = resumedEuroprotocol.asStateFlow()
	/**
	 * The captive Europrotocol sign-in takes precedence over the Guest screen's own sign-in.
	 */
	private val signIn get() = currentEuroEmailSignIn.value?.state ?: (currentScreen.value as? Screen.Guest)?.signIn
	/**
	 * Once true, the welcome decision in showSession is not made again for this view model.
	 */
	private var welcomeConsidered = false
	/**
	 * A conflated channel keeps only the newest Telegram link until a collector reads it, so
	 * trySend never suspends or fails for lack of space.
	 */
	private val links = Channel<String>(Channel.CONFLATED)
	val telegramLinks = links.receiveAsFlow()

	init {
		// Session states go to presentSessions together with the registration-profile hooks, with
		// showSession as the final callback. This collector is launched before restoreSession so
		// it is running when restore starts.
		viewModelScope.launch {
			presentSessions(
				sessions.state,
				{ registrationProfileUsed(application) },
				::postRegistrationProfileCleanup,
				{ clearRegistrationSiteData(application) },
				::showSession,
			)
		}
		restoreSession()
		viewModelScope.launch {
			// Retries local cleanup for accounts left in the deletion-cleanup mark by an earlier
			// run. A failure for one account is swallowed so the others still run, and that
			// account stays marked because cleanDeletedAccount removes the mark only as its last
			// step.
			pendingCleanup().forEach { accountId ->
				try {
					cleanDeletedAccount(deviceRecords(accountId))
				} catch (cancellation: CancellationException) {
					throw cancellation
				} catch (_: Exception) {
				}
			}
		}
	}

	/** Maps the session state onto the screen, records and navigation. */
	private fun showSession(state: SessionState) {
		// Outside euroAcceptance, blob work follows each session state.
		if (euroAcceptance == null) blobWorkOwner.update(state)
		val active = state as? SessionState.Active
		val handle = active?.handle
		// Compared by identity: a repeated state with the same handle, such as a profile update,
		// skips this block.
		if (handle !== displayedHandle) {
			if (displayedHandle != null) closeClientOrder()
			displayedHandle = handle
			studioMember.attach(handle, active?.offlineLocal == true)
			// Deletion survives a handle change only when it is at Accepted or Finalizing and the
			// new handle is null. This keeps the result of a confirmed deletion visible after the
			// session ends.
			if (currentDeletion.value?.step !in setOf(DeletionStep.Accepted, DeletionStep.Finalizing) || handle != null) {
				clearDeletion()
			}
		}
		when (state) {
			SessionState.Restoring -> {
				// After continueWithoutSignIn, the device records stay attached during Restoring.
				if (!useGuestRecords) setRecords(null)
				currentScreen.value = Screen.Starting
			}

			SessionState.Clearing -> {
				clearPersonalNavigation()
				setRecords(null)
				currentScreen.value = Screen.SigningOut
			}

			is SessionState.Locked -> {
				// A null clearReason means the restore failed. A non-null one means a sign-out
				// failed, and Expired is flagged for the screen. Only the sign-out case drops
				// personal navigation and moves to Profile.
				if (state.clearReason != null) clearPersonalNavigation()
				setRecords(null)
				currentScreen.value =
					if (state.clearReason == null) Screen.RestoreFailed
					else Screen.LogoutFailed(state.clearReason == SessionClearReason.Expired)
				if (state.clearReason != null) selectTab(AppTab.Profile)
			}

			is SessionState.SignedOut -> {
				// An expired session shows the Guest screen with an error on Profile. Otherwise an
				// existing Guest screen, including any open sign-in, is left as it is.
				if (state.expired) {
					clearPersonalNavigation()
					currentScreen.value = Screen.Guest(
						error = UiError(R.string.profil_session_ended),
					)
					selectTab(AppTab.Profile)
				} else if (currentScreen.value !is Screen.Guest) {
					currentScreen.value = Screen.Guest()
				}
				// Stored identities are cleared only on a plain sign-out, so an expired session
				// keeps the stored name and provider.
				if (!state.expired && euroAcceptance == null) identities.clear()
				setRecords(deviceRecords(null))
				// Replays an invite that arrived before the session settled. It is cleared first
				// so openInvite does not store it again.
				val invite = pendingInviteBeforeRestore
				pendingInviteBeforeRestore = null
				invite?.let(::openInvite)
				if (studioMember.hasInvitation) selectTab(AppTab.Profile)
				// Decided once per view model. The welcome shows only outside euroAcceptance on a
				// Guest screen, and presentsProfileWelcome gets the channel, expiry, seen flag and
				// whether any invite, order, route or invitation is pending.
				if (!welcomeConsidered) {
					welcomeConsidered = true
					currentWelcome.value = euroAcceptance == null &&
						currentScreen.value is Screen.Guest &&
						presentsProfileWelcome(
							getApplication<Application>().isInternalProfileChannel(),
							state.expired,
							shellPreferences.getBoolean(WELCOME_SEEN, false),
							pendingInvite() != null || clientOrder != null ||
								currentRoute.value != null || waitingRoute != null ||
								currentInvitation.value != null || studioMember.hasInvitation,
						)
				}
			}

			is SessionState.Active -> {
				pendingInviteBeforeRestore = null
				welcomeConsidered = true
				if (currentWelcome.value) finishWelcome()
				// Sign-in already sent the stored invite code (verifyCode and the Telegram poll
				// pass pendingInvite), so it is removed once a session is active.
				if (pendingInvite() != null) shellPreferences.edit().remove(INVITE_CODE).apply()
				val current = currentScreen.value as? Screen.Account
				// The existing screen is reused only when it already shows this handle. That keeps
				// the wallet, garage and sync fields while identity, offline flag and email
				// update.
				val existing = current?.takeIf { it.handle === state.handle }
				val storedIdentity = identities.read(state.handle.accountId)
				// A blank or missing server display name falls back to the stored one. A missing
				// provider falls back to the stored provider.
				val identity = ProfileIdentity(
					state.handle.accountId,
					state.profile.displayName?.trim()?.takeIf(String::isNotEmpty)
						?: storedIdentity.displayName,
					state.provider?.let { SignInProvider.fromApi(it) } ?: storedIdentity.provider,
				)
				if (euroAcceptance == null) identities.save(identity)
				val local = deviceRecords(state.handle.accountId)
				currentScreen.value = existing?.copy(
					identity = identity,
					offlineLocal = state.offlineLocal,
					email = state.email,
				) ?: Screen.Account(
					identity = identity,
					handle = state.handle,
					offlineLocal = state.offlineLocal,
					email = state.email,
					studioArchive = AccountWiring.studioArchive(getApplication()).read(state.handle.accountId),
				)
				setRecords(local)
				// Only a newly built Account screen starts a sync loop. A state update for the
				// same handle keeps the running one.
				if (existing == null) {
					syncWakeups = AccountSyncWakeups().also { wakeups ->
						syncJob = viewModelScope.launch {
							syncAccount(state.handle, local, wakeups)
						}
					}
				}
			}
		}
	}

	/**
	 * Ids are lowercased with Locale.ROOT, so "ABC" and "abc" share one store. That store keeps
	 * the id spelling from its first call.
	 */
	private fun deviceRecords(accountId: String?): LocalRecords =
		recordStores.getOrPut(accountId?.lowercase(Locale.ROOT)) {
			LocalRecords(recordsRoot, accountId)
		}

	private fun setRecords(local: LocalRecords?) {
		val attachedHandle = (currentScreen.value as? Screen.Account)?.handle
		// The screen's handle is used only when it owns the given records. It is null for guest
		// records or when the accounts differ.
		val verifiedEuroIdentity = attachedHandle?.takeIf { local != null && it.accountId == local.accountId }
		// A repeat call with the same records and handle changes nothing, so the sync loop, routes
		// and generation survive.
		if (currentRecords.value === local && scopeHandle === verifiedEuroIdentity) return
		if (local != null) {
			// Saved personal navigation is restored only when coming from no records, not when
			// switching between records.
			updateNavigation(
				currentNavigation.value.attachPersonal(
					local.accountId,
					savedState.get<ArrayList<String>>(PERSONAL_NAVIGATION).takeIf { currentRecords.value == null },
				),
			)
		} else if (currentRecords.value != null) {
			clearPersonalNavigation()
		}
		// Every records change stops the current sync loop. showSession starts a new one for a
		// fresh Account screen.
		syncJob?.cancel()
		syncJob = null
		syncWakeups = null
		// Computed before closeEuroEmailSignIn runs, because that call resets euroVerifiedAccount.
		val verifiedEuroEmail = currentEuroEmailSignIn.value != null && verifiedEuroIdentity != null &&
			verifiedEuroIdentity.accountId.equals(euroVerifiedAccount, ignoreCase = true)
		currentEuroEmailSignIn.value?.let { closeEuroEmailSignIn(it.requestId) }
		cancelProfileEmailSignIn()
		if (euroAcceptance == null) lastScope?.let(AccountWiring::onScopeExit)
		currentRoute.value = null
		deferredRoute?.cancel()
		deferredRoute = null
		tabControllers.clear()
		// The new generation invalidates every scope, tab controller, permission reply and email
		// attempt made before this point.
		generation = UUID.randomUUID().toString()
		// The Europrotocol resumes only inside the new generation, and only when the verified
		// account is the one now attached.
		resumedEuroprotocol.value = if (verifiedEuroEmail) generation else null
		scopeHandle = verifiedEuroIdentity
		currentRecords.value = local
		lastScope = local?.let { wiringScope(records = it) }
		// With records, an invitation already bound to an older generation is dropped. An unbound
		// one is bound to the new generation, or kept unbound when bind returns null. Without
		// records it is kept unchanged.
		currentInvitation.value = currentInvitation.value?.let { invitation ->
			if (local != null && invitation.generation != null) null
			else local?.let {
				invitation.bind(
					generation,
					ReminderScheduler.scope(it),
					it.accountId != null,
				) ?: invitation
			} ?: invitation
		}
		// An open order is retagged with the new generation and keeps its id, but only when
		// records exist.
		currentOrder.value?.takeIf { local != null }?.let {
			currentOrder.value = PendingRoute(it.route, generation, id = it.id)
		}
		observeGarage(local)
		// The reminder observer is restarted only for non-null records outside euroAcceptance.
		reminderObserver?.cancel()
		if (euroAcceptance == null) reminders.activate(local)
		if (local != null) {
			// A route held for missing records is dispatched now that records exist. dispatchRoute
			// may hold it again if it waits for sign-in.
			waitingRoute?.let { pending ->
				waitingRoute = null
				dispatchRoute(pending, local)
			}
			if (euroAcceptance == null) {
				reminderObserver = viewModelScope.launch { reconcileRemindersWhileForeground(local) }
			}
		}
	}

	private fun observeGarage(local: LocalRecords?) {
		garageObserver?.cancel()
		// Loading is shown first. With null records it stays Loading, because no observer starts.
		showGarage(GarageContent.Loading, local)
		if (local == null) return
		garageObserver = viewModelScope.launch {
			// flatMapLatest cancels a load in progress when files change again (an edit or a sync
			// merge). Only the newest load reaches the screen; the shown garage stays until then, so the
			// open vehicle's pages (papers, journal) keep their state through an edit.
			local.snapshotUpdates.flatMapLatest {
				flow {
					emit(
						try {
							// Each file change loads one snapshot of vehicles. Any
							// non-cancellation failure becomes a Failed garage, which retryGarage
							// reloads.
							GarageContent.Ready(local.observeVehicles().first())
						} catch (cancellation: CancellationException) {
							throw cancellation
						} catch (_: Exception) {
							GarageContent.Failed(UiError(R.string.garage_error))
						},
					)
				}
			}.collect { showGarage(it, local) }
		}
	}

	private fun showGarage(content: GarageContent, local: LocalRecords?) {
		// Drops results from an observer of records that are no longer attached.
		if (currentRecords.value !== local) return
		currentGarage.value = content
		val account = currentScreen.value as? Screen.Account ?: return
		// The Account screen mirrors the garage only when its account owns these records.
		if (account.handle.accountId != local?.accountId) return
		updateAccount(account.handle) { it.copy(garage = content) }
	}

	/** Captures the current screen and generation; records are included only for the attached account. */
	fun wiringScope(
		screen: Screen = currentScreen.value,
		records: LocalRecords? = currentRecords.value,
	): WiringScope {
		val account = screen as? Screen.Account
		// The device records of a guest pass this check too, because both account ids are null and
		// scopeHandle is null for guest records.
		val accountRecords = records?.takeIf {
			it.accountId == account?.handle?.accountId && scopeHandle === account?.handle
		}
		return WiringScope(this, screen, accountRecords, generation)
	}

	/** Rejects work that started before records or signed-in identity changed. */
	fun isCurrent(scope: WiringScope): Boolean {
		// A scope without records, with other records or with an older generation is never
		// current. Otherwise its handle must be the active session's handle instance.
		if (scope.records == null || scope.records !== currentRecords.value || scope.generation != generation) {
			return false
		}
		return scope.handle === (sessions.state.value as? SessionState.Active)?.handle
	}

	fun openRoute(route: ShellRoute, notificationOwner: String? = null) {
		val local = wiringScope().records
		val event = PendingRoute(route, owner = notificationOwner)
		// A new route replaces any held or deferred route.
		waitingRoute = null
		deferredRoute?.cancel()
		deferredRoute = null
		if (local == null) {
			waitingRoute = event
			return
		}
		dispatchRoute(event, local)
	}

	/** Delivers a route to the current records, holding it while sign-in or unsaved work blocks it. */
	private fun dispatchRoute(event: PendingRoute, local: LocalRecords) {
		val signedIn = local.accountId != null
		// A route that needs sign-in is held until setRecords attaches account records.
		if (event.waitsForSignIn(signedIn)) {
			waitingRoute = event
			return
		}
		// When bind returns null, the route is dropped.
		val bound = event.bind(
			generation,
			ReminderScheduler.scope(local),
			signedIn,
		) ?: return
		// Polls every 250 ms until the tab can be left. A newer openRoute or a records change
		// cancels the wait.
		if (bound.needsCleanTab && !canLeaveTab()) {
			deferredRoute = viewModelScope.launch {
				// Waits until the selected tab can be left.
				while (!canLeaveTab()) delay(250)
				dispatchRoute(bound, local)
			}
			return
		}
		val destination = bound.destinationTab
		// A route with a destination tab closes studio member mode and switches a studio account
		// to regular mode before selecting the tab.
		if (destination != null) {
			studioMember.close()
			if ((currentScreen.value as? Screen.Account)?.studio != null) setStudioRegularMode(true)
			selectTab(destination)
		}
		if (currentWelcome.value) finishWelcome()
		currentRoute.value = bound
	}

	/** Opens a chat only for a scope that is still current. */
	fun openChat(scope: WiringScope, studio: Boolean, dialogId: String?) {
		if (isCurrent(scope)) openRoute(ShellRoute.Chat(studio, dialogId))
	}

	/** Drops a consumed navigation event unless a newer one has replaced it. */
	fun consumeRoute(event: PendingRoute) {
		// compareAndSet clears only the event that was checked, so a route set in between
		// survives.
		currentRoute.value?.takeIf { it.isActive(generation) && it.matches(event) }
			?.let { active -> currentRoute.compareAndSet(active, null) }
	}

	/**
	 * Registrations from a stale generation get a no-op unregister and never reach the registry.
	 */
	fun registerTab(scope: String, tab: AppTab, controller: TabRouteController): () -> Unit =
		if (scope == generation) tabControllers.register(scope, tab, controller) else ({})

	fun guardTabEditor(scope: String, tab: AppTab, hasUnsavedWork: () -> Boolean): () -> Unit =
		if (scope == generation) tabControllers.guardEditor(scope, tab, hasUnsavedWork) else ({})

	fun canLeaveTab(): Boolean = tabControllers.allowsLeaving(generation, currentNavigation.value.selectedTab)

	fun tabsWithUnsavedWork(): Set<AppTab> = tabControllers.tabsWithUnsavedWork(generation)

	/** Clears the tab controllers when the navigation locale changes. */
	fun setNavigationLocale(tag: String) {
		if (navigationLocale == tag) return
		navigationLocale = tag
		tabControllers.clear()
	}

	fun tapTab(tab: AppTab) {
		if (!canLeaveTab()) return
		if (currentNavigation.value.shouldPopOnTap(tab)) tabControllers.popToRoot(generation, tab)
		selectTab(tab)
	}

	fun openPersonalTryOn() {
		tapTab(AppTab.TryOn)
	}

	/** Stores a one-shot system-permission reply for the composition that asked. */
	fun launchPermission(permission: String, reply: (Boolean) -> Unit, launch: () -> Unit) {
		if (permission in permissionReplies) {
			// Reject the replacement request instead of erasing the caller waiting on the current one.
			reply(false)
			return
		}
		// The asking generation is stored with the reply. finishPermission calls the reply only
		// while that generation is still current, and removes the entry either way.
		permissionReplies[permission] = generation to reply
		try {
			// An IllegalStateException from launch is answered with false at once, which frees the
			// permission for the next request.
			launch()
		} catch (_: IllegalStateException) {
			// The request could not be launched.
			finishPermission(permission, false)
			return
		}
	}

	fun finishPermission(permission: String, granted: Boolean) {
		permissionReplies.remove(permission)?.let { (owner, reply) ->
			if (owner == generation) reply(granted)
		}
	}

	fun setForeground(value: Boolean) {
		if (value == foreground.value) return
		// Coming to the foreground reloads a failed garage and wakes sync, then refreshes studio
		// member mode.
		if (value) retryGarage()
		foreground.value = value
		if (value) {
			studioMember.refresh()
			return
		}
		// Reconciles cached check notifications when the app goes to the background.
		wiringScope().let { scope ->
			scope.handle?.accountId?.let { accountId ->
				viewModelScope.launch {
					try {
						reconcileCachedCheckNotifications(
							getApplication(),
							accountId,
							scope::isCurrent,
							{ foreground.value },
						)
					} catch (cancellation: CancellationException) {
						throw cancellation
					} catch (_: Exception) {
					}
				}
			}
		}
	}

	/** Keeps a tapped employer invitation until its Profile dialog consumes it. */
	fun receiveStudioInvitation(token: String) {
		postponeWelcomeForLink()
		val scope = wiringScope()
		// The invitation carries the current generation only when records exist. Otherwise
		// setRecords binds it later.
		currentInvitation.value = PendingRoute(
			ShellRoute.Join(token),
			scope.generation.takeIf { scope.records != null },
		)
	}

	/** Removes the matching employer invitation once its Profile dialog is on screen. */
	fun consumeStudioInvitation(event: PendingRoute) {
		currentInvitation.value?.takeIf { it.isActive(generation) && it.matches(event) }
			?.let { active -> currentInvitation.compareAndSet(active, null) }
	}

	/** Starts employer linking; guests are moved to Profile first. */
	fun openStudioInvitation(invitation: String) {
		closeClientOrder()
		postponeWelcomeForLink()
		if (currentScreen.value is Screen.Guest) selectTab(AppTab.Profile)
		studioMember.open(invitation)
	}

	/** Switches a studio account between the regular and the studio view. */
	fun setStudioRegularMode(regular: Boolean) {
		val screen = currentScreen.value as? Screen.Account ?: return
		val local = currentRecords.value ?: return
		if (!canLeaveTab()) return
		// The mode is shown at once, then persisted. After a studio sync that succeeds while the
		// scope is still current, it is applied again. Errors are swallowed, so the shown mode
		// stays.
		updateAccount(screen.handle) { it.copy(studioRegularMode = regular) }
		viewModelScope.launch {
			try {
				persistStudioRegularMode(local, screen, regular)
				val scope = wiringScope(screen = screen, records = local)
				if (AccountWiring.syncStudioNow(scope) && scope.isCurrent()) {
					updateAccount(screen.handle) { it.copy(studioRegularMode = regular) }
				}
			} catch (cancellation: CancellationException) {
				throw cancellation
			} catch (_: Exception) {
			}
		}
	}

	/** Reloads a failed garage and wakes account sync. */
	fun retryGarage() {
		if (currentGarage.value is GarageContent.Failed) observeGarage(currentRecords.value)
		wakeSync()
	}

	private fun wakeSync() {
		syncWakeups?.request()
	}

	fun restore() {
		// Acts only on Locked. A failed sign-out is retried through logout. A failed restore is
		// retried with the guest fallback turned off.
		val locked = sessions.state.value as? SessionState.Locked ?: return
		if (locked.clearReason != null) {
			logout()
		} else {
			useGuestRecords = false
			restoreSession()
		}
	}

	/** Reconnects: retries a failed restore or sign-out, then reloads a failed garage and wakes sync. */
	fun retrySession() {
		restore()
		retryGarage()
	}

	/** Falls back to the device records while no session has been restored. */
	fun continueWithoutSignIn() {
		// Device records are attached only while no session has settled. From any screen, the
		// Garage tab is selected.
		if (currentScreen.value == Screen.RestoreFailed || currentScreen.value == Screen.Starting) {
			useGuestRecords = true
			setRecords(deviceRecords(null))
		}
		selectTab(AppTab.Garage)
	}

	private fun restoreSession() {
		viewModelScope.launch {
			// Outside euroAcceptance the restore goes through AccountWiring. Otherwise the session
			// manager restores with a block that returns null.
			if (euroAcceptance == null) AccountWiring.restore(getApplication())
			else sessions.restore { null }
		}
	}

	fun refreshReminderPermission() {
		reminders.refresh()
	}

	suspend fun accessToken(handle: SessionHandle?): String? {
		handle ?: return null
		return try {
			sessions.token(handle)
		} catch (_: Exception) {
			// Any token failure becomes null. ensureActive still throws when the coroutine itself
			// was cancelled, because the catch also catches cancellation.
			currentCoroutineContext().ensureActive()
			null
		}
	}

	fun syncTransport(handle: SessionHandle): SyncTransport = InUCarViewModelSyncTransport(handle, this)

	/** Syncs the studio now, but only for the handle of the current scope. */
	suspend fun flushStudio(handle: SessionHandle?): Boolean {
		val scope = wiringScope()
		// Syncs only when the given handle is the exact instance of the current scope.
		return handle != null && handle === scope.handle && AccountWiring.syncStudioNow(scope)
	}

	private suspend fun syncAccount(
		handle: SessionHandle,
		local: LocalRecords,
		wakeups: AccountSyncWakeups,
	) = coroutineScope {
		// The scope is captured once. The loop stays current only while the handle's lifetime is
		// active and that scope is still current.
		val scope = wiringScope(records = local)
		val isCurrent = {
			handle.lifetime.isActive && scope.isCurrent()
		}
		// Every local change wakes the loop.
		val changes = launch { local.changes.collect { wakeups.request() } }
		// Wakes sync when a network becomes available.
		val network = launch {
			val connectivity = checkNotNull(getApplication<Application>().getSystemService(ConnectivityManager::class.java))
			val callback = object : ConnectivityManager.NetworkCallback() {
				override fun onAvailable(network: Network) {
					wakeups.request()
				}
			}
			// The callback is unregistered in finally when this child is cancelled, so it never
			// outlives the sync loop.
			connectivity.registerDefaultNetworkCallback(callback)
			try {
				awaitCancellation()
			} finally {
				connectivity.unregisterNetworkCallback(callback)
			}
		}
		try {
			runAccountSync(wakeups, handle, local, isCurrent)
		} finally {
			// Cancelling both children lets coroutineScope return once runAccountSync ends.
			changes.cancel()
			network.cancel()
		}
	}

	private suspend fun runAccountSync(
		wakeups: AccountSyncWakeups,
		handle: SessionHandle,
		local: LocalRecords,
		isCurrent: () -> Boolean,
	) {
		val transport = syncTransport(handle)
		// Blob uploads run only outside euroAcceptance. The engine gets the upload function or
		// null.
		val attachments = if (euroAcceptance == null) {
			AccountSyncBlobUploads(getApplication(), local, handle)
		} else {
			null
		}
		val engine = AccountSyncEngine(local, attachments?.let { uploads -> uploads::upload })
		try {
			// The stored studio preference is applied once before the loop starts. Its failures
			// are ignored unless the coroutine was cancelled.
			val preference = local.studioPreference()
			if (!isCurrent()) return
			updateAccount(handle) {
				it.copy(
					// A wallet that is already loaded keeps its studio.
					studio = if (it.wallet == null) preference.account else it.studio,
					studioRegularMode = preference.regularMode,
				)
			}
		} catch (_: Exception) {
			currentCoroutineContext().ensureActive()
		}
		// Failure delays double from 2 s up to a 60 s cap (2000, 4000, 8000, … 60000 ms), and any
		// success resets the delay to 2 s.
		var backoff = 2000L
		// The block returns the delay in milliseconds that it hands to wakeups.run for the next
		// pass.
		wakeups.run(foreground, isCurrent) {
			updateAccount(handle) { it.copy(syncing = true) }
			var failure: UiError? = null
			var serverStorage = false
			try {
				// The wallet fetch holds syncMutex and checks isCurrent both before and after the
				// network call, so a stale result is never accepted.
				local.syncMutex.withLock {
					if (isCurrent()) {
						val wallet = AccountWiring.withSession(handle, api::wallet)
						if (isCurrent()) {
							val studio = acceptWallet(handle, wallet) as? StudioStatus.Available
							if (studio != null && local.commitStudioPreference(studio.account, isCurrent)) {
								// Server storage counts only when the studio preference was
								// committed.
								serverStorage = studio.account?.storage == "server"
							}
						}
					}
				}
			} catch (error: Exception) {
				currentCoroutineContext().ensureActive()
				failure = generalError(error)
				updateAccount(handle) { it.copy(it.identity, it.handle, it.offlineLocal, it.email, it.wallet, false) }
			}
			try {
				// A second pass, with true as its second argument, runs only for a studio account
				// with server storage.
				engine.sync(transport, allowed = isCurrent)
				if (serverStorage) engine.sync(transport, true, isCurrent)
			} catch (error: Exception) {
				currentCoroutineContext().ensureActive()
				failure = generalError(error)
			}
			val error = failure
			updateAccount(handle) { it.copy(syncing = false, syncError = error) }
			// Milliseconds until the wallet allowance resets. It is null when there is no wallet
			// or the reset time has passed.
			val resetDelay = (currentScreen.value as? Screen.Account)?.wallet?.allowance?.resetsAt?.let {
				it.toEpochMilli() - System.currentTimeMillis()
			}?.takeIf { it > 0L }
			val success = error == null
			// After a success, the next pass is at most 45 s away. An allowance resetting in 10 s
			// gives 10000, one resetting in 2 minutes gives 45000, and no wallet gives 45000.
			val next = if (success) minOf(45000L, resetDelay ?: Long.MAX_VALUE)
			else backoff
			backoff = if (success) 2000L
			else (backoff * 2).coerceAtMost(60000L)
			next
		}
	}

	fun acceptWallet(
		handle: SessionHandle,
		response: WalletEnvelope,
	): StudioStatus {
		// The account's studio changes only for an Available status. The archive receives every
		// status.
		val studio = response.studioStatus()
		updateAccount(handle) {
			it.copy(
				it.identity,
				it.handle,
				it.offlineLocal,
				it.email,
				response.wallet,
				false,
				studio = if (studio is StudioStatus.Available) studio.account else it.studio,
				studioArchive = AccountWiring.studioArchive(getApplication())
					.accept(handle.accountId, studio),
			)
		}
		return studio
	}

	/** Mutates only the attached screen so an old coroutine cannot leak into a later session. */
	fun updateAccount(handle: SessionHandle, update: (Screen.Account) -> Screen.Account) {
		val current = currentScreen.value as? Screen.Account ?: return
		// Both the screen's handle and the session's active handle must be this instance, so a
		// late coroutine from an earlier session changes nothing.
		if (current.handle !== handle || (sessions.state.value as? SessionState.Active)?.handle !== handle) return
		currentScreen.value = update(current)
	}

	/** Dismisses the welcome and remembers that it was seen. */
	fun finishWelcome() {
		// A sign-in still on its Choose step is dismissed together with the welcome.
		if (signIn?.step == AuthStep.Choose) dismissSignIn()
		currentWelcome.value = false
		shellPreferences.edit().putBoolean(WELCOME_SEEN, true).apply()
	}

	/** Skips the welcome when the app was opened from a link. */
	private fun postponeWelcomeForLink() {
		currentWelcome.value = false
		welcomeConsidered = true
	}

	fun openInvite(code: String) {
		when (currentScreen.value) {
			// Before the session settles the code is held in memory. A guest stores it in
			// preferences so that sign-in sends it. An account screen ignores it.
			Screen.Starting, Screen.RestoreFailed -> pendingInviteBeforeRestore = code
			is Screen.Guest -> {
				currentWelcome.value = false
				shellPreferences.edit().putString(INVITE_CODE, code).apply()
				openProfile()
			}

			else -> Unit
		}
	}

	private fun pendingInvite(): String? = shellPreferences.getString(INVITE_CODE, null)

	fun openClientEmailSignIn() {
		if (currentScreen.value !is Screen.Guest) return
		// The flag is cleared when sign-in is dismissed, when an order opens or closes, and when
		// signing starts.
		resumeClientSignIn = true
		openEmailSignIn()
	}

	fun shouldResumeClientSigning(): Boolean = resumeClientSignIn

	/** Opens a client order link and drops any signing in progress. */
	fun openClientOrder(link: ClientOrderLink) {
		postponeWelcomeForLink()
		closeClientSigning()
		resumeClientSignIn = false
		currentOrder.value = PendingRoute(ShellRoute.Order(link), generation)
	}

	fun closeClientOrder() {
		closeClientSigning()
		resumeClientSignIn = false
		currentOrder.value = null
	}

	fun closeClientOrder(event: PendingRoute) {
		if (currentOrder.value?.matches(event) == true) closeClientOrder()
	}

	fun closeClientSigning() {
		currentClientSigning.value?.cancel()
		currentClientSigning.value = null
	}

	@Throws(ApiFailure::class)
	suspend fun readClientOrder(link: ClientOrderLink): ClientOrder = api.clientOrder(link)

	/** Starts signing the open client order with the signed-in account's records. */
	fun startClientSigning(order: ClientOrder) {
		// Only one signing flow runs at a time. It needs an open order link, an Account screen,
		// that account's records and a pending or signed request.
		if (currentClientSigning.value != null) return
		val link = clientOrder ?: return
		val account = currentScreen.value as? Screen.Account ?: return
		val local = currentRecords.value?.takeIf { it.accountId == account.handle.accountId } ?: return
		val request = order.signing
			?.takeIf { it.status == "pending" || it.status == "signed" } ?: return
		resumeClientSignIn = false
		val requestId = request.requestID
		val handle = account.handle
		val signing = ClientSignatureFlow(
			viewModelScope,
			clientPdf,
			ClientContractStore(local),
			order.order,
			request,
			{ startClientSigningFlow(handle, link, requestId) },
			{ ClientSignatureSession(handle, this, link, requestId)() },
			{ ClientSignatureSubmitSession(handle, this, link, requestId)(it) },
		)
		currentClientSigning.value = signing
		signing.load()
	}

	/** Tells whether the regular account shortcuts may be shown. */
	fun allowsRegularShortcuts(): Boolean {
		val account = currentScreen.value as? Screen.Account
		return clientOrder == null && !currentWelcome.value && signIn == null &&
			currentDeletion.value == null && !studioMember.state.value.visible &&
			!studioMember.state.value.joining &&
			(account?.studio == null || account.studioRegularMode)
	}

	fun selectTab(tab: AppTab) {
		updateNavigation(currentNavigation.value.select(tab))
		// The tab is saved both in the saved state and in preferences. Restore prefers the saved
		// state, and selecting Profile wakes sync.
		savedState[SELECTED_TAB] = tab.name
		shellPreferences.edit().putString(SELECTED_TAB, tab.name).apply()
		if (tab == AppTab.Profile) wakeSync()
	}

	fun openProfile() {
		selectTab(AppTab.Profile)
	}

	/** Opens the email verifier for a Europrotocol request while the guest has no sign-in open. */
	fun openEuroEmailSignIn(scope: WiringScope, requestId: String) {
		val guest = currentScreen.value as? Screen.Guest ?: return
		if (isCurrent(scope) && guest.signIn == null && currentEuroEmailSignIn.value == null) {
			// Starts at the email step, carrying over the guest's error.
			currentEuroEmailSignIn.value = EuroEmailSignIn(
				requestId = requestId,
				state = SignInState(AuthStep.Email(), error = guest.error),
			)
		}
	}

	fun closeEuroEmailSignIn(requestId: String) {
		// Only the matching request closes the flow. Invalidating its attempts makes in-flight
		// email callbacks see that they are no longer current.
		if (currentEuroEmailSignIn.value?.requestId != requestId) return
		currentEuroEmailSignIn.value = null
		euroVerifiedAccount = null
		emailSignInAttempts.invalidate(requestId)
		euroEmailJob?.cancel()
		euroEmailJob = null
	}

	fun closeEuroprotocolAfterSignIn(scope: WiringScope) {
		// Clears the flag only when it still holds this scope's generation.
		resumedEuroprotocol.compareAndSet(scope.generation, null)
	}

	fun openSignIn() {
		if (currentEuroEmailSignIn.value != null) return
		val guest = currentScreen.value as? Screen.Guest ?: return
		// Profile is selected unless the welcome or an order is on screen. A new sign-in starts
		// only when none is open.
		if (!currentWelcome.value && clientOrder == null) openProfile()
		if (guest.signIn == null) updateSignIn(SignInState(error = guest.error))
	}

	fun chooseEmail() {
		val state = signIn
		if (state?.step == AuthStep.Choose && !state.busy) updateSignIn(SignInState(AuthStep.Email()))
	}

	fun dismissSignIn() {
		val state = signIn ?: return
		// Busy steps other than email entry stay open.
		if (state.busy && state.step !is AuthStep.Email && state.step !is AuthStep.Code) return
		// A captive Europrotocol flow is closed instead of resetting the Guest screen.
		currentEuroEmailSignIn.value?.let { return closeEuroEmailSignIn(it.requestId) }
		cancelProfileEmailSignIn()
		telegramJob?.cancel()
		telegramLink = null
		resumeClientSignIn = false
		// A plain Guest screen also drops any guest error.
		currentScreen.value = Screen.Guest()
	}

	fun openEmailSignIn() {
		if (currentEuroEmailSignIn.value != null) return
		val guest = currentScreen.value as? Screen.Guest ?: return
		if (guest.signIn?.busy == true) return
		if (!currentWelcome.value && clientOrder == null) openProfile()
		updateSignIn(SignInState(AuthStep.Email(), error = guest.error))
	}

	fun openTelegramSignIn() {
		openSignIn()
		startTelegram()
	}

	fun sendCode(rawAddress: String) {
		val state = signIn ?: return
		// Allowed from the Email step and from the Code step, where it resends the code.
		if (state.busy || (state.step !is AuthStep.Email && state.step !is AuthStep.Code)) return
		val address = normalizedEmail(rawAddress)
		if (address == null) {
			updateSignIn(state.copy(error = UiError(R.string.profil_bad_email)))
			return
		}
		runEmailAuth(state) { isActive ->
			val euroRequest = euroAcceptance?.takeIf { currentEuroEmailSignIn.value != null }
			val response = if (euroRequest == null) {
				api.startEmail(address, AppLanguage.current().tag)
			} else {
				euroRequest.startEmail()
			}
			// A reply to a superseded or invalidated attempt is dropped.
			if (isActive()) updateSignIn(SignInState(AuthStep.Code(address, response)))
		}
	}

	fun updateCode(input: String) {
		val state = signIn ?: return
		val code = state.step as? AuthStep.Code ?: return
		if (state.busy) return
		updateSignIn(
			state.copy(
				code = when (code.response.codeFormat) {
					// Digit codes keep only digits, cut to codeLength. For example, "12-34 56"
					// with length 4 becomes "1234". Text codes are kept as typed.
					EmailCodeFormat.Digits -> input.filter { it in '0'..'9' }.take(code.response.codeLength)
					EmailCodeFormat.Text -> input
				},
			),
		)
	}

	fun verifyCode() {
		val state = signIn ?: return
		val code = state.step as? AuthStep.Code ?: return
		if (state.busy) return
		val normalized = normalizedCode(state.code, code.response.codeFormat, code.response.codeLength) ?: run {
			updateSignIn(state.copy(error = UiError(R.string.profil_enter_code)))
			return
		}
		// Captured at start, so a Europrotocol flow closed during the request is still recorded as
		// one.
		val euroRequest = currentEuroEmailSignIn.value != null
		runEmailAuth(state) continuation@{ isActive ->
			val response = api.verifyEmail(code.address, normalized, pendingInvite())
			if (!isActive()) return@continuation
			// Set before sessions.install so that setRecords, which compares it with the attached
			// handle, can see it. It is reset if install fails while the attempt is still current.
			if (euroRequest) euroVerifiedAccount = response.account.id
			try {
				sessions.install(response, code.address)
			} catch (failure: Exception) {
				if (euroRequest && isActive()) euroVerifiedAccount = null
				throw failure
			}
		}
	}

	fun startTelegram() {
		val state = signIn ?: return
		// Starts only from the Choose step, when not busy and when hasTelegram holds.
		if (
			state.step != AuthStep.Choose || state.busy || !hasTelegram(getApplication())
		) {
			return
		}
		telegramJob = runAuth(state, AuthStep.PreparingTelegram) {
			val challenge = api.createTelegramChallenge()
			// SystemClock survives wall time changes.
			val expiresAt = SystemClock.elapsedRealtime() + challenge.expiresIn.seconds.inWholeMilliseconds
			telegramLink = challenge.botUrl
			updateSignIn(SignInState(step = AuthStep.Telegram))
			reopenTelegram()
			while (SystemClock.elapsedRealtime() < expiresAt) {
				val session = try {
					api.pollTelegram(challenge, pendingInvite())
				} catch (_: IOException) {
					delay(2.seconds)
					continue
				} catch (failure: ApiFailure) {
					if (failure.status == 401 || failure.status == 410) break
					when (failure.status) {
						429 -> delay(5.seconds)
						in 500..599 -> delay(2.seconds)
						else -> throw failure
					}
					continue
				}
				if (session != null) {
					// Marked busy during install, so back and dismiss leave the Telegram step
					// alone.
					updateSignIn(SignInState(step = AuthStep.Telegram, busy = true))
					sessions.install(session, null)
					telegramLink = null
					return@runAuth
				}
				// Polls once per second until the deadline.
				delay(1.seconds)
			}
			finishTelegram(UiError(R.string.error_telegram_expired))
		}
	}

	fun reopenTelegram() {
		val state = signIn ?: return
		if (state.step != AuthStep.Telegram || state.busy) return
		// Resends the link only while the Telegram step waits and is not busy.
		telegramLink?.let(links::trySend)
	}

	/** Tells whether a returned Telegram link belongs to the pending deletion or sign-in. */
	fun isCurrentTelegramLink(link: String): Boolean =
		deletionTelegramLink == link && isWaitingForTelegramDeletion() ||
			signIn?.takeIf { it.step == AuthStep.Telegram && !it.busy }
				?.let { telegramLink == link } == true

	fun telegramBrowserFailed() {
		if (isWaitingForTelegramDeletion()) {
			// While deletion is checking Telegram, the failure is ignored. Otherwise the deletion
			// job stops and the Telegram step shows the browser error.
			if (currentDeletion.value?.checkingTelegram == true) return
			deletionJob?.cancel()
			deletionTelegramLink = null
			currentDeletion.value = AccountDeletionFlow(
				step = DeletionStep.Telegram,
				error = UiError(R.string.error_telegram_browser),
			)
			return
		}
		val state = signIn ?: return
		if (state.step != AuthStep.Telegram || state.busy) return
		// Stops polling for the abandoned challenge.
		telegramJob?.cancel()
		finishTelegram(UiError(R.string.error_telegram_browser))
	}

	fun back() {
		when (currentNavigation.value.backAction(signIn != null)) {
			BackAction.CloseVehicle -> closeVehicle()
			BackAction.SignIn -> backFromSignIn()
			BackAction.StartTab -> tapTab(AppTab.TryOn)
			null -> Unit
		}
	}

	fun backFromSignIn() {
		val state = signIn ?: return
		if (state.busy) return
		// Code goes back to Email with the address kept. Any Telegram step stops polling and
		// resets sign-in.
		when (val step = state.step) {
			AuthStep.Choose -> currentScreen.value = Screen.Guest()
			is AuthStep.Email -> dismissSignIn()
			is AuthStep.Code -> updateSignIn(SignInState(step = AuthStep.Email(step.address)))
			else -> {
				telegramJob?.cancel()
				finishTelegram()
			}
		}
	}

	fun openProfileVehicle(vehicle: Vehicle) {
		updateNavigation(currentNavigation.value.openProfileVehicle(vehicle.id))
	}

	fun openVehicle(vehicle: Vehicle) {
		updateNavigation(currentNavigation.value.openVehicle(vehicle.id))
	}

	fun closeVehicle() {
		updateNavigation(currentNavigation.value.closeVehicle())
	}

	/** Shows the garage list: selects the Garage tab and closes the vehicle open there. */
	fun openGarage() {
		selectTab(AppTab.Garage)
		closeVehicle()
	}

	/** Opens a vehicle the profile editor has just saved, if its scope is still current. */
	fun saveVehicle(scope: WiringScope, vehicle: Vehicle) {
		if (isCurrent(scope)) openProfileVehicle(vehicle)
	}

	private fun updateNavigation(navigation: TabNavigation) {
		// The personal part is written to the saved state whenever savePersonal returns it, before
		// the new navigation is published.
		navigation.savePersonal()?.let { savedState[PERSONAL_NAVIGATION] = it }
		currentNavigation.value = navigation
	}

	/** Drops the saved personal navigation and detaches it from the tabs. */
	private fun clearPersonalNavigation() {
		savedState.remove<ArrayList<String?>>(PERSONAL_NAVIGATION)
		currentNavigation.value = currentNavigation.value.detachPersonal()
	}

	fun beginDeletion() {
		val account = currentScreen.value as? Screen.Account ?: return
		// Offline sessions cannot delete, and a busy flow is not restarted. Email deletion needs a
		// stored address. Providers other than Email and Telegram start nothing.
		if (account.offlineLocal) return
		if (currentDeletion.value?.busy == true) return
		deletionHandle = account.handle
		when (account.identity.provider) {
			SignInProvider.Email -> {
				val address = account.email ?: return
				currentDeletion.value =
					AccountDeletionFlow(step = DeletionStep.Email(address))
				requestDeletionCode()
			}

			SignInProvider.Telegram -> beginTelegramDeletion(account.handle)
			else -> Unit
		}
	}

	fun requestDeletionCode() {
		val state = currentDeletion.value ?: return
		val email = state.step as? DeletionStep.Email ?: return
		val handle = deletionHandle ?: return
		runDeletion(handle, state) {
			// The code request carries the session token. Its reply replaces the state and also
			// ends the busy flag.
			val response = AccountWiring.withSession(handle) { token ->
				api.startEmail(email.address, AppLanguage.current().tag, token)
			}
			currentDeletion.value = AccountDeletionFlow(step = email.copy(response = response))
		}
	}

	fun updateDeletionCode(input: String) {
		val state = currentDeletion.value ?: return
		val email = state.step as? DeletionStep.Email ?: return
		val response = email.response ?: return
		if (state.busy) return
		val code = when (response.codeFormat) {
			// Same filtering as updateCode: digits only, at most codeLength.
			EmailCodeFormat.Digits -> input.filter { it in '0'..'9' }.take(response.codeLength)
			EmailCodeFormat.Text -> input
		}
		currentDeletion.value = state.copy(
			step = email.copy(code = code),
		)
	}

	fun confirmEmailDeletion() {
		val state = currentDeletion.value ?: return
		val email = state.step as? DeletionStep.Email ?: return
		val response = email.response ?: return
		val handle = deletionHandle ?: return
		val normalized = normalizedCode(email.code, response.codeFormat, response.codeLength)
			?: run {
				currentDeletion.value =
					state.copy(error = UiError(R.string.profil_enter_code))
				return
			}
		// Marked as submitting so the screen can tell confirmation apart from a code request.
		runDeletion(handle, state, submitting = true) {
			AccountWiring.withSession(handle) { token -> api.confirmEmailDeletion(token, email.address, normalized) }
			completeDeletion(handle)
		}
	}

	private fun beginTelegramDeletion(handle: SessionHandle) {
		runDeletion(handle, AccountDeletionFlow(step = DeletionStep.Telegram)) {
			// Each call goes through AccountWiring.withSession. Exceptions reach runDeletion,
			// which shows them on the Telegram step.
			val challenge = AccountWiring.withSession(handle, api::createTelegramChallenge)
			val expiresAt = SystemClock.elapsedRealtime() + challenge.expiresIn.seconds.inWholeMilliseconds
			deletionTelegramLink = challenge.botUrl
			currentDeletion.value = AccountDeletionFlow(step = DeletionStep.Telegram)
			reopenDeletionTelegram()
			while (SystemClock.elapsedRealtime() < expiresAt) {
				if (AccountWiring.withSession(handle) { token -> api.pollTelegramDeletion(token, challenge) }) {
					completeDeletion(handle)
					return@runDeletion
				}
				delay(1.seconds)
			}
			deletionTelegramLink = null
			currentDeletion.value = AccountDeletionFlow(
				step = DeletionStep.Telegram,
				error = UiError(R.string.error_telegram_expired),
			)
		}
	}

	private fun isWaitingForTelegramDeletion(): Boolean {
		val state = currentDeletion.value
		// Waiting means the Telegram step is shown, not busy and without an error.
		return state?.step == DeletionStep.Telegram && !state.busy && state.error == null
	}

	fun reopenDeletionTelegram() {
		if (isWaitingForTelegramDeletion()) deletionTelegramLink?.let(links::trySend)
	}

	fun closeDeletion() {
		// A flow whose canClose is null or true closes. Only false keeps it open.
		if (currentDeletion.value?.canClose != false) {
			clearDeletion()
		}
	}

	private fun clearDeletion() {
		deletionJob?.cancel()
		deletionJob = null
		deletionHandle = null
		deletionCleanupRecords = null
		deletionTelegramLink = null
		currentDeletion.value = null
	}

	private fun runDeletion(
		handle: SessionHandle,
		state: AccountDeletionFlow,
		submitting: Boolean = false,
		action: suspend () -> Unit,
	) {
		// Only one deletion job runs at a time, and a busy state ignores new actions.
		if (currentDeletion.value?.busy == true) return
		currentDeletion.value = state.copy(busy = true, error = null, submitting = submitting)
		deletionJob = viewModelScope.launch {
			try {
				action()
			} catch (cancellation: CancellationException) {
				throw cancellation
			} catch (failure: Exception) {
				// The failure is shown only while the flow still belongs to this handle.
				if (deletionHandle === handle) {
					currentDeletion.value = state.copy(error = generalError(failure))
				}
			}
		}
	}

	private suspend fun completeDeletion(handle: SessionHandle) {
		deletionTelegramLink = null
		// Cleanup needs this account's records to be attached.
		val local = currentRecords.value?.takeIf { it.accountId == handle.accountId } ?: return
		deletionCleanupRecords = local
		currentDeletion.value = AccountDeletionFlow(step = DeletionStep.Finalizing, busy = true)
		// The account is marked before the session ends, so the init loop retries cleanup on a
		// later start if this run stops partway.
		shellPreferences.edit()
			.putStringSet(DELETION_CLEANUP, pendingCleanup() + handle.accountId).apply()
		// When the session manager does not finish the deletion, the flow is cleared.
		if (!sessions.finishAccountDeletion(handle)) {
			clearDeletion()
			return
		}
		finishDeletionCleanup(local)
	}

	fun retryDeletionCleanup() {
		val local = deletionCleanupRecords ?: return
		if (currentDeletion.value?.busy == true) return
		currentDeletion.value = AccountDeletionFlow(step = DeletionStep.Finalizing, busy = true)
		deletionJob = viewModelScope.launch {
			finishDeletionCleanup(local)
		}
	}

	private suspend fun finishDeletionCleanup(local: LocalRecords) {
		// A cleanup failure still ends at Accepted, with an error that retryDeletionCleanup can
		// act on.
		val error = try {
			cleanDeletedAccount(local)
			null
		} catch (cancellation: CancellationException) {
			throw cancellation
		} catch (_: Exception) {
			UiError(R.string.profil_delete_cleanup_failed)
		}
		currentDeletion.value = AccountDeletionFlow(step = DeletionStep.Accepted, error = error)
	}

	private fun pendingCleanup(): Set<String> =
		shellPreferences.getStringSet(DELETION_CLEANUP, emptySet()).orEmpty()

	/** Removes a deleted account's local data and clears its pending cleanup mark. */
	private suspend fun cleanDeletedAccount(local: LocalRecords) {
		local.purgeClientContracts()
		// Device records have no account id, so requireNotNull throws for them and nothing after
		// this line runs.
		val cleared = requireNotNull(local.accountId)
		purgeClientContractExports(cacheDir, cleared)
		AccountWiring.purgeDeletedAccount(getApplication(), cleared)
		// The mark is removed last, so any earlier failure keeps the account pending for retry.
		shellPreferences.edit().putStringSet(DELETION_CLEANUP, pendingCleanup() - cleared).apply()
	}

	/** Signs out unless a sign-out has already finished or is running. */
	fun logout() {
		// Repeated calls while signed out or clearing do nothing.
		if (sessions.state.value is SessionState.SignedOut || sessions.state.value == SessionState.Clearing) return
		// Vehicles close and records detach at once, before signOut returns.
		currentNavigation.value = currentNavigation.value.clearVehicles()
		currentScreen.value = Screen.SigningOut
		setRecords(null)
		viewModelScope.launch {
			sessions.signOut()
		}
	}

	private fun updateSignIn(state: SignInState) {
		val captive = currentEuroEmailSignIn.value
		// Without a captive flow the state replaces the whole Guest screen. Otherwise only the
		// captive flow's state changes.
		if (captive == null) currentScreen.value = Screen.Guest(signIn = state)
		else currentEuroEmailSignIn.value = captive.copy(state = state)
	}

	private fun cancelProfileEmailSignIn() {
		emailSignInAttempts.invalidate(null)
		profileEmailJob?.cancel()
		profileEmailJob = null
	}

	private fun runEmailAuth(
		state: SignInState,
		action: suspend (isActive: () -> Boolean) -> Unit,
	) {
		val requestId = currentEuroEmailSignIn.value?.requestId
		// Each attempt is tied to the request id and generation. It stops being current after
		// invalidate, a newer attempt or a generation change.
		val attempt = emailSignInAttempts.begin(requestId, generation)
		val isCurrent = { emailSignInAttempts.isCurrent(attempt, currentEuroEmailSignIn.value?.requestId, generation) }
		updateSignIn(state.copy(busy = true, error = null))
		val job = viewModelScope.launch {
			try {
				action(isCurrent)
			} catch (cancellation: CancellationException) {
				throw cancellation
			} catch (failure: Exception) {
				// Failures of a superseded attempt are not shown.
				if (isCurrent()) updateSignIn(state.copy(busy = false, error = authError(failure)))
			}
		}
		// The job is kept per flow so the matching close or cancel call can stop it.
		if (requestId == null) profileEmailJob = job else euroEmailJob = job
	}

	private fun runAuth(
		state: SignInState,
		busyStep: AuthStep = state.step,
		action: suspend () -> Unit,
	): Job {
		val requestId = currentEuroEmailSignIn.value?.requestId
		// busyStep replaces the step while busy, for example PreparingTelegram during challenge
		// creation.
		updateSignIn(state.copy(step = busyStep, busy = true, error = null))
		return viewModelScope.launch {
			try {
				action()
			} catch (cancellation: CancellationException) {
				throw cancellation
			} catch (failure: Exception) {
				// In the captive flow the error is shown only if the same request is still open.
				// Otherwise the profile sign-in resets with the error.
				if (requestId != null) {
					if (currentEuroEmailSignIn.value?.requestId == requestId) {
						updateSignIn(state.copy(busy = false, error = authError(failure)))
					}
				} else {
					finishTelegram(authError(failure))
				}
			}
		}
	}

	private fun finishTelegram(error: UiError? = null) {
		telegramLink = null
		updateSignIn(SignInState(error = error))
	}

	private fun authError(error: Exception): UiError {
		// emailAuthError is tried first. generalError is used when it returns null.
		emailAuthError(error)?.let { return it }
		return generalError(error)
	}

	/**
	 * Order matters. 429 is checked before the generic ApiFailure case, so a 503 maps to the
	 * service error and a 400 to the response error.
	 */
	internal fun generalError(error: Exception): UiError = when {
		error is ApiFailure && error.status == 429 -> UiError(R.string.error_rate_limited)
		error is ApiFailure && (error.status == 404 || error.status >= 500) ->
			UiError(R.string.error_service)

		error is SerializationException || error is ApiFailure ->
			UiError(R.string.error_response)

		error is SessionStorageFailure -> UiError(R.string.error_storage)
		error is IOException -> UiError(R.string.error_network)
		else -> UiError(R.string.error_unexpected)
	}

	/**
	 * These are keys into shellPreferences and the saved state. SELECTED_TAB is used in both, and
	 * PERSONAL_NAVIGATION only in the saved state.
	 */
	private companion object {
		const val WELCOME_SEEN = "welcome_seen"
		const val INVITE_CODE = "pending_invite"
		const val SELECTED_TAB = "selected_tab"
		const val PERSONAL_NAVIGATION = "personal_navigation"
		const val DELETION_CLEANUP = "deletion_cleanup"
	}
}

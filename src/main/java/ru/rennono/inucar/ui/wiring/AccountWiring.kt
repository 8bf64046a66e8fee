/*
 * Keeps one process-wide SessionManager and routes account work through it. start builds that
 * manager once, from a SessionStore and the lazily created API, and passes it to startWiring with
 * a restore step; restore and the suspending owner check rely on start having set instance.
 * Operations that take a WiringScope check scope.isCurrent() before changing the model, so results
 * for a stale scope are dropped. Studio storage confirmation runs under records.syncMutex and
 * updates a SharedPreferences archive, while scope exit and account deletion clear reminders,
 * notices and per-feature data.
 */
package ru.rennono.inucar.ui.wiring

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.StudioStatus
import ru.rennono.inucar.data.sync.AccountSyncEngine
import ru.rennono.inucar.feature.account.AppContentPolicy
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.allowsRussianServices
import ru.rennono.inucar.feature.account.purgeAccountParts
import ru.rennono.inucar.feature.dossier.cancelCheckNotifications
import ru.rennono.inucar.feature.dossier.resetCheckNotificationPreference
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.notifications.ReminderSettings
import ru.rennono.inucar.feature.notifications.reminderOwnerMatches
import ru.rennono.inucar.feature.tryon.TryOnNotices

/** Composition over session, syncing and account cleanup. */
object AccountWiring : AccountWire {
    /**
     * Volatile so that the unlocked first read in sessions sees a manager that another thread
     * published inside the lock.
     */
    @Volatile private var instance: SessionManager? = null
    internal val api by lazy { InUCarApi() }

    /**
     * Double-checked locking means create runs at most once per process. Later callers get the
     * existing manager whatever context or lambda they pass.
     */
    override fun sessions(context: Context, create: () -> SessionManager): SessionManager =
        instance ?: synchronized(this) { instance ?: create().also { instance = it } }

    override fun start(context: Context) {
        val appContext = context.applicationContext
        val store = SessionStore(appContext)
        // If a manager already exists, this lambda is ignored, but the new store is still the one
        // that restore uses to reset unreadable data.
        val manager = sessions(appContext) {
            SessionManager(store, api::refresh, api::logout)
        }
        startWiring(appContext, manager) { manager.restore(store::resetUnreadable) }
    }

    override suspend fun restore(context: Context) {
        start(context)
        // This check cannot fail here, because start has just set instance through sessions.
        val manager = checkNotNull(instance)
        // Only a Locked session is restored a second time; any other state is left as start
        // produced it.
        if (manager.state.value is SessionState.Locked) {
            manager.restore(SessionStore(context)::resetUnreadable)
        }
    }

    override suspend fun sessionReady(scope: WiringScope) {
        scope.handle?.let { if (scope.isCurrent()) scope.model.retryGarage() }
    }

    override suspend fun <T> withSession(handle: SessionHandle, block: suspend (String) -> T): T =
        checkNotNull(instance).request(handle, block)

    /**
     * Cancellation is rethrown so that it keeps propagating. Any other failure, including a
     * manager that was never created, becomes null.
     */
    override suspend fun refreshAfter401(handle: SessionHandle, rejected: String): String? = try {
        checkNotNull(instance).refreshAfter401(handle, rejected)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) { null }

    @Composable
    override fun contentPolicy(scope: WiringScope): Boolean {
        val context = LocalContext.current
        val language = AppLanguage.forConfiguration(LocalConfiguration.current)
        // Keyed on context, so the policy is looked up once per context instead of on every
        // recomposition.
        val policy = remember(context) { AppContentPolicy.get(context) }
        // Starts from the stored opt-in, so the first frame has a value before optInChanges emits.
        val optedIn by policy.optInChanges.collectAsStateWithLifecycle(
            initialValue = policy.russianServicesOptIn
        )
        return allowsRussianServices(language, optedIn)
    }

    override fun notificationPermissions(context: Context): Flow<Boolean> {
        val reminders = ReminderScheduler.get(context)
        // Every revision emission re-reads permitted(); the revision value itself is not used.
        return reminders.revision.map { reminders.permitted() }
    }

    override fun notificationSettings(context: Context): StateFlow<ReminderSettings> =
        ReminderScheduler.get(context).settings

    suspend fun isCurrentReminderOwner(context: Context, owner: String): Boolean {
        start(context)
        val manager = checkNotNull(instance)
        // Suspends until restoration finishes, so the owner check never sees the transitional
        // Restoring state.
        manager.state.first { it != SessionState.Restoring }
        return isCurrentReminderOwner(owner)
    }

    /**
     * This non-suspending variant reads whatever state is current, which may be null or Restoring.
     */
    fun isCurrentReminderOwner(owner: String): Boolean =
        reminderOwnerMatches(instance?.state?.value, owner)

    /**
     * Null unless the session is Active.
     */
    fun currentNotificationSession(): SessionHandle? =
        (instance?.state?.value as? SessionState.Active)?.handle

    internal fun studioArchive(context: Context): StudioArchiveCache {
        // One private preferences file, keyed by scope. Storing null removes the key, which is how
        // the archive is cleared.
        val prefs = context.getSharedPreferences("inucar_studio_archive", Context.MODE_PRIVATE)
        return StudioArchiveCache(
            load = { scope -> prefs.getString(scope, null) },
            store = { scope, archive -> prefs.edit().putString(scope, archive).apply() }
        )
    }

    override suspend fun syncStudioNow(scope: WiringScope): Boolean {
        // A missing handle, records or transport returns false before any network call is made.
        val handle = scope.handle ?: return false
        val records = scope.records ?: return false
        val transport = scope.transport ?: return false
        return try {
            AccountSyncEngine(records).confirmAndFlushStudio(
                transport = transport,
                readStudio = {
                    val wallet = withSession(handle, api::wallet)
                    if (!scope.isCurrent()) StudioStatus.Unavailable
                    else scope.model.acceptWallet(handle, wallet)
                },
                allowed = scope::isCurrent
            )
        } catch (cancelled: CancellationException) { throw cancelled }
        catch (_: Exception) { false }
    }

    override suspend fun confirmedStudioStorage(scope: WiringScope, studio: StudioAccount?) {
        val records = scope.records ?: return
        // The lock serializes the preference commit and the archive cleanup with other holders of
        // the same mutex.
        records.syncMutex.withLock {
            // The archive is cleared only when the commit succeeded, a studio was given and the
            // scope is still current. For example, committing a null studio keeps the archive.
            if (records.commitStudioPreference(studio, scope::isCurrent) && studio != null && scope.isCurrent()) {
                scope.handle?.let { handle ->
                    studioArchive(scope.model.getApplication()).save(handle.accountId, null)
                    // The archived studio is no longer needed once storage is confirmed
                    scope.updateAccount { it.copy(studioArchive = null) }
                }
            }
        }
    }

    /**
     * Deactivates this scope's reminders and cancels its per-account notifications, then lets the
     * papers and directory wiring tear down their own parts.
     */
    override fun onScopeExit(scope: WiringScope) {
        val context = scope.model.getApplication<Application>()
        scope.records?.let { ReminderScheduler.get(context).deactivate(it) }
        scope.handle?.accountId?.let { account ->
            cancelCheckNotifications(context, account)
            TryOnNotices.cancelOwner(context, account)
        }
        PapersWiring.onScopeExit(scope)
        DirectoryWiring.onScopeExit(scope)
    }

    override suspend fun purgeDeletedAccount(context: Context, id: String) {
        // Clears the archived studio and the check-notification preference before handing the id
        // to each feature's purge.
        studioArchive(context).save(id, null)
        resetCheckNotificationPreference(context, id)
        purgeAccountParts(
            id,
            { PapersWiring.purge(context, it) },
            { GarageWiring.purge(context, it) },
            { TryOnWiring.purge(context, it) },
            { DirectoryWiring.purge(context, it) },
            { ReminderScheduler.get(context).purgeAccount(it) }
        )
    }
}

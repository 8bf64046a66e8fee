/*
 * Runs one account's studio trial submission from journal to server. A single bound session is
 * exposed through session, and a submission is journaled through StudioTrialSubmissionStore, sent
 * with StudiosApi and retried by WorkManager jobs that call back into runScheduled. Journal reads,
 * sends and erasures all run under the actions mutex. Each of those paths first finishes erasures
 * recorded in the cleanup preferences. Results reach updates only while the session that produced
 * them still owns the coordinator.
 */
package ru.rennono.inucar.feature.studios

import android.content.Context
import android.util.AtomicFile
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException

class StudioTrialCoordinator private constructor(
    private val context: Context,
) {
    /**
     * The old single-record file is only a migration source for store, through readLegacy, and it
     * is deleted once newer data is written or an account is erased.
     */
    private val legacy = AtomicFile(File(context.filesDir, "studio-trial-v1.json"))
    /**
     * noBackupFilesDir keeps the journal out of Android Auto Backup.
     */
    private val trialFile = File(context.noBackupFilesDir, "studio-trial/journal.json")
    private val store = StudioTrialSubmissionStore(trialFile, ::readLegacy)
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val actions = Mutex()
    private val api = StudiosApi()

    // Accounts whose journal entries still have to be erased, kept across process restarts.
    private val cleanup = context.getSharedPreferences(
        "studio-trial-cleanup",
        Context.MODE_PRIVATE,
    )
    /**
     * This set holds accounts being torn down in memory, and sessionAvailable rejects them so
     * in-flight attempts stop publishing. eraseJournal clears each entry.
     */
    private val exitingAccounts = ConcurrentHashMap.newKeySet<String>()

    private val _session = MutableStateFlow<StudioTrialSession?>(null)
    val session: StateFlow<StudioTrialSession?> = _session.asStateFlow()

    private val _updates = MutableStateFlow<StudioTrialUpdate?>(null)
    val updates: StateFlow<StudioTrialUpdate?> = _updates.asStateFlow()

    /**
     * The session is replaced at once. The journal check runs later, so the REPLACE policy
     * restarts any existing job for the pending operation with fresh timing. An unreadable journal
     * shows Failed only while this session still owns.
     */
    fun bind(
        accountId: String?,
        isCurrent: () -> Boolean = { true },
    ): StudioTrialSession {
        val value = StudioTrialSession(accountId, isCurrent)
        _session.value = value
        scope.launch {
            try {
                actions.withLock {
                    finishPendingCleanup()
                    if (owns(value)) {
                        store.read().pendingFor(accountId)?.let { schedule(it, policy = ExistingWorkPolicy.REPLACE) }
                    }
                }
            } catch (_: IOException) {
                publish(StudioTrialUpdate(value, failure = TrialFailure.Failed))
            }
        }
        return value
    }

    fun unbind(session: StudioTrialSession) {
        // compareAndSet stops a stale session from clearing a newer binding. Only an update
        // belonging to this session is cleared.
        if (_session.compareAndSet(session, null)) {
            _updates.value?.takeIf { it.session === session }?.let {
                _updates.compareAndSet(it, null)
            }
        }
    }

    suspend fun journal(): StudioTrialJournal {
        return withContext(Dispatchers.IO) {
            actions.withLock {
                finishPendingCleanup()
                val value = store.migrate()
                // The legacy file is kept when migration left no journal file, so its record can
                // still be migrated later.
                if (trialFile.exists()) legacy.delete()
                value
            }
        }
    }

    /**
     * A null payload resumes whatever is pending for the account, and a new payload replaces it
     * through store.prepare.
     */
    suspend fun submit(session: StudioTrialSession, payload: StudioTrialPayload?) {
        withContext(Dispatchers.IO) { actions.withLock {
            if (!owns(session)) return@withContext
            val operation = try {
                finishPendingCleanup()
                if (payload == null) store.read().pendingFor(session.accountId) else {
                    store.prepare(session.accountId, payload).also {
                        legacy.delete()
                    }
                }
            } catch (_: IOException) {
                publish(StudioTrialUpdate(session, failure = TrialFailure.Failed))
                return@withContext
            }
            // With nothing pending, an empty update is published unless an accepted result for
            // this session is already showing.
            if (operation == null) {
                val current = updates.value
                if (current?.session !== session || current.accepted == null) {
                    publish(StudioTrialUpdate(session))
                }
                return@withContext
            }
            // The backup job is enqueued at least 30 s out before sending, so a process killed
            // during the call still gets retried.
            schedule(operation, 30_000)
            attempt(session, operation)
        } }
    }

    suspend fun runScheduled(
        key: String,
        retryAt: Long,
        restored: StudioTrialSession?,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            actions.withLock {
                finishPendingCleanup()
                // A missing key means the operation was finished or erased, so the job counts as
                // done.
                val operation = store.read().pendingWithKey(key) ?: return@withLock true
                val current = _session.value
                when (operation.workAt(current ?: restored, retryAt, System.currentTimeMillis())) {
                    StudioTrialWork.Wait -> false

                    StudioTrialWork.Reschedule -> {
                        schedule(operation)
                        true
                    }

                    StudioTrialWork.Send -> {
                        val session = current ?: restored ?: error("Required value was null.")
                        attempt(
                            session,
                            operation,
                            if (current != null) {
                                { owns(current) }
                            } else {
                                { sessionAvailable(session) }
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Ownership is checked before and after the network call because bind, unbind and onScopeExit
     * change the binding without taking the mutex. Returns true only when store.finish records the
     * result.
     */
    private suspend fun attempt(
        session: StudioTrialSession,
        operation: PendingStudioTrial,
        isCurrent: () -> Boolean = { owns(session) },
    ): Boolean {
        if (!isCurrent()) return false
        // While the retry time is still ahead, the earlier failure is shown and nothing is sent.
        if (operation.retryAt > System.currentTimeMillis()) {
            showAttempt(
                isCurrent,
                session,
                StudioTrialUpdate(
                    session,
                    pending = true,
                    failure = operation.failure,
                ),
            )
            return false
        }
        showAttempt(isCurrent, session, StudioTrialUpdate(session, sending = true, pending = true))
        val result = api.submitTrial(operation.payload, operation.key)
        if (!isCurrent()) return false
        val journal = try {
            store.finish(operation, result, System.currentTimeMillis(), isCurrent)
        } catch (_: IOException) {
            showAttempt(
                isCurrent,
                session,
                StudioTrialUpdate(
                    session,
                    pending = true,
                    failure = TrialFailure.Failed,
                ),
            )
            return false
        } ?: return false
        val next = journal.pendingFor(session.accountId)
        val update = StudioTrialUpdate(
            session = session,
            pending = next != null,
            failure = result,
            accepted = journal.record?.takeIf { result == null },
        )
        showAttempt(isCurrent, session, update)
        next?.let { schedule(it) }
        return true
    }

    private fun showAttempt(
        isCurrent: () -> Boolean,
        session: StudioTrialSession,
        update: StudioTrialUpdate,
    ) {
        // The update is re-targeted to whichever session is bound for the same account, so a
        // rebind of that account still receives it, and publish then checks ownership again.
        if (isCurrent()) {
            _session.value?.takeIf { it.accountId == session.accountId }?.let {
                publish(update.copy(session = it))
            }
        }
    }

    /**
     * The cleanup flag is written with commit, not apply, so it is on disk before erasure starts.
     * UNDISPATCHED runs the coroutine on the caller's thread until it suspends. An IOException is
     * ignored because the flag stays set and the next locked action retries the erase.
     */
    fun onScopeExit(accountId: String) {
        exitingAccounts.add(accountId)
        clearBinding(accountId)
        synchronized(cleanup) { cleanup.edit().putBoolean(accountId, true).commit() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                erase(accountId)
            } catch (_: IOException) {
            }
        }
    }

    /**
     * Unlike onScopeExit, this records no cleanup flag. It suspends until erased and lets an
     * IOException reach the caller.
     */
    suspend fun accountDeleted(accountId: String) {
        exitingAccounts.add(accountId)
        clearBinding(accountId)
        erase(accountId)
    }

    private fun clearBinding(accountId: String) {
        _session.value?.takeIf { it.accountId == accountId }?.let(::unbind)
    }

    private suspend fun erase(accountId: String) {
        actions.withLock {
            withContext(Dispatchers.IO) { eraseJournal(accountId) }
        }
    }

    private fun finishPendingCleanup() {
        // Keys are snapshotted under the lock and then erased one by one. If one erase throws, it
        // and the keys after it stay flagged for a later pass.
        val accounts = synchronized(cleanup) { cleanup.all.keys.toList() }
        accounts.forEach(::eraseJournal)
    }

    private fun eraseJournal(accountId: String) {
        store.erase(accountId)
        legacy.delete()
        // The flag is removed only after store.erase returns, so a failed erase stays queued.
        synchronized(cleanup) { cleanup.edit().remove(accountId).apply() }
        exitingAccounts.remove(accountId)
    }

    private fun sessionAvailable(session: StudioTrialSession): Boolean {
        // A null accountId is never treated as exiting.
        return session.isCurrent() && session.accountId?.let { it !in exitingAccounts } ?: true
    }

    private fun owns(session: StudioTrialSession): Boolean {
        return _session.value === session && sessionAvailable(session)
    }

    private fun publish(update: StudioTrialUpdate) {
        if (owns(update.session)) _updates.value = update
    }

    private fun schedule(
        operation: PendingStudioTrial,
        minimumDelay: Long = 0,
        policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP,
    ) {
        // With retryAt 10 s ahead and minimumDelay 30_000 the delay is 30 s. If retryAt has
        // passed, the negative difference loses to the default 0.
        val delay = maxOf(minimumDelay, operation.retryAt - System.currentTimeMillis())
        val request = OneTimeWorkRequestBuilder<StudioTrialRetryWorker>()
            .setInputData(
                workDataOf(
                    "studii_trial_key" to operation.key,
                    "studii_trial_retry_at" to operation.retryAt,
                ),
            )
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // The name includes retryAt, so KEEP drops a repeat for the same retry time while a new
        // retry time gets its own job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "studii-trial-${operation.key}-${operation.retryAt}",
            policy,
            request,
        )
    }

    /**
     * A missing, unreadable or malformed legacy file yields null.
     */
    private fun readLegacy(): StudioTrialRecord? {
        return try {
            studiosJson.decodeFromString(StudioTrialRecord.serializer(), legacy.readFully().decodeToString())
        } catch (_: IOException) {
            null
        } catch (_: SerializationException) {
            null
        }
    }

    companion object {
        private var instance: StudioTrialCoordinator? = null

        @Synchronized
        fun get(context: Context): StudioTrialCoordinator {
            // @Synchronized makes concurrent first calls share one instance, and it holds the
            // application context.
            return instance ?: StudioTrialCoordinator(context.applicationContext).also {
                instance = it
            }
        }
    }
}

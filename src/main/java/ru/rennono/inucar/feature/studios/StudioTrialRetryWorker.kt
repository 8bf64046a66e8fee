/*
 * Retries a scheduled studio trial task for whichever account the restored session holds, and a
 * composable binds the visible account to the same coordinator. The worker wires accounts, waits
 * for restoration to finish, builds a StudioTrialSession whose isCurrent compares against the
 * state captured then, and passes it to StudioTrialCoordinator.runScheduled.
 */
package ru.rennono.inucar.feature.studios

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.wiring.AccountWiring
import java.io.IOException

private const val STUDIO_TRIAL_KEY = "studii_trial_key"

private const val STUDIO_TRIAL_RETRY_AT = "studii_trial_retry_at"

/**
 * WorkManager поднимается при реальном system/process restart даже после destroy Application.
 * Worker self-wires owner graph и обрабатывает только retry этой taskKey; accountId никогда не
 * берётся из payload, он всегда копируется из active session.
 */
class StudioTrialRetryWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val taskKey = inputData.getString(STUDIO_TRIAL_KEY) ?: return Result.failure()
        // An absent retry time reads as 0L.
        val retryAt = inputData.getLong(STUDIO_TRIAL_RETRY_AT, 0L)
        return try {
            AccountWiring.start(applicationContext)
            val sessions = AccountWiring.sessions(applicationContext) {
                error("Studio trial requires the application session")
            }
            // Suspends until restoration ends, so the owner is never taken from a half-restored
            // session.
            val state = sessions.state.first { it != SessionState.Restoring }
            // isCurrent compares by identity, so a later switch to a different handle, even for
            // the same account, makes this session stale; any other state gives a null session.
            val session = when (state) {
                is SessionState.Active -> StudioTrialSession(
                    accountId = state.handle.accountId,
                    isCurrent = { (sessions.state.value as? SessionState.Active)?.handle === state.handle },
                )
                is SessionState.SignedOut -> StudioTrialSession(
                    accountId = null,
                    isCurrent = { sessions.state.value === state },
                )
                else -> null
            }
            val coordinator = StudioTrialCoordinator.get(applicationContext)
            // A false result from the coordinator makes WorkManager run the task again.
            if (coordinator.runScheduled(taskKey, retryAt, session)) Result.success() else Result.retry()
        } catch (e: IOException) {
            // Only IOException is turned into a retry; other exceptions leave doWork uncaught.
            Result.retry()
        }
    }
}

/**
 * Привязывает или разрывает owner/session binding при смене account-scoped records.
 */
@Composable
fun StudioTrialSessionBinding(
    generation: String? = null,
    isCurrent: () -> Boolean = { true },
) {
    val records = LocalAccountRecords.current
    val coordinator = StudioTrialCoordinator.get(LocalContext.current)
    // A change to any key disposes the old binding before binding again, so a new generation
    // forces a rebind for the same records.
    DisposableEffect(coordinator, records, generation) {
        val session = records?.let { coordinator.bind(it.accountId, isCurrent) }
        onDispose {
            if (session != null) coordinator.unbind(session)
        }
    }
}

/*
 * Runs background reconciliation of pending vehicle checks for one account through WorkManager,
 * keyed by a hashed owner string. enqueue schedules one network-constrained job per owner. doWork
 * waits for the session to settle and confirms that the active account and the content policy
 * still match. It then loads the cached checks, polls the pending ones and posts local
 * notifications. isCurrent is rechecked before and during the work, so an account switch or a
 * policy change stops archive and network access, and purge cancels the job and removes stored
 * data.
 */
package ru.rennono.inucar.feature.dossier

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.account.AppContentPolicy
import ru.rennono.inucar.ui.wiring.AccountWiring

class VehicleCheckReconcileWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // Without an owner in the input there is nothing to reconcile, and failure is final, with
        // no retry.
        val owner = inputData.getString(OWNER) ?: return Result.failure()
        val appContext = applicationContext
        val policy = AppContentPolicy.get(appContext)
        if (!policy.showsRussianServices()) return Result.success()
        val manager = AccountWiring.sessions(appContext) {
            val api = InUCarApi()
            SessionManager(SessionStore(appContext), api::refresh, api::logout)
        }
        AccountWiring.start(appContext)
        // Suspends until session restoration ends. A locked session may unlock later, so the work
        // retries, while any other non-active state finishes.
        val state = manager.state.first { it != SessionState.Restoring }
        if (state is SessionState.Locked) return Result.retry()
        val handle = (state as? SessionState.Active)?.handle ?: return Result.success()
        // Only hashes are compared, so a job queued for another account ends quietly.
        if (ownerKey(handle.accountId) != owner) return Result.success()
        if (!isCurrent(manager, handle, policy)) return Result.success()
        val session = VehicleCheckSession(
            VehicleCheckArchive(appContext, handle.accountId) {
                isCurrent(manager, handle, policy)
            },
            OpenVehicleCheckClient { operation ->
                if (!isCurrent(manager, handle, policy)) {
                    // A cancellation aborts the operation once the session or policy changes, and
                    // it is rethrown below instead of becoming a retry.
                    throw CancellationException("Vehicle check policy changed")
                }
                AccountWiring.withSession(handle, operation)
            },
        )
        return try {
            session.loadCache()
            session.pollPending(
                isCurrent = { isCurrent(manager, handle, policy) },
                deliverLocal = { record ->
                    postCheckNotification(appContext, handle.accountId, record)
                },
            )
            // Retries only while the same session is current and the data still needs reconciling,
            // given whether notifications can be posted.
            if (
                isCurrent(manager, handle, policy) &&
                needsVehicleCheckReconciliation(
                    session.data,
                    canPostCheckNotifications(appContext),
                )
            ) {
                Result.retry()
            } else {
                Result.success()
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation isn't swallowed by the generic catch below.
            throw ce
        } catch (_: Exception) {
            // Retrying for an account that is no longer current would repeat work nobody can use.
            if (isCurrent(manager, handle, policy)) Result.retry() else Result.success()
        }
    }

    companion object {
        private const val OWNER = "vehicle_check_owner"
        fun enqueue(context: Context, accountId: String) {
            val owner = ownerKey(accountId)
            val request = OneTimeWorkRequestBuilder<VehicleCheckReconcileWorker>()
                .setInputData(Data.Builder().putString(OWNER, owner).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(owner),
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        suspend fun purge(context: Context, accountId: String) {
            WorkManager.getInstance(context).cancelUniqueWork(workName(ownerKey(accountId)))
            VehicleCheckArchive(context, accountId).purge()
            cancelCheckNotifications(context, accountId)
        }

        /**
         * Lowercasing first gives IDs that differ only in letter case the same owner key and work
         * name.
         */
        private fun ownerKey(accountId: String) =
            sha256(accountId.lowercase().encodeToByteArray())

        private fun workName(owner: String) = "vehicle-check-reconcile-$owner"

        private fun isCurrent(
            manager: SessionManager,
            handle: SessionHandle,
            policy: AppContentPolicy,
        ) = (manager.state.value as? SessionState.Active)?.handle == handle &&
            policy.showsRussianServices()
    }
}

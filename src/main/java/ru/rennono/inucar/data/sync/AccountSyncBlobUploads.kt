/*
 * Uploads one account blob by keeping a single WorkManager job per account and digest, then waits
 * for that job's result. An unfinished job is reused. An earlier successful upload is enough
 * unless the server reports the blob missing. A mutex shared by all instances makes the
 * look-up-then-enqueue step atomic. The session is checked before enqueuing and again after
 * waiting, and the outcome is true or false from the job's output, or an exception.
 */
package ru.rennono.inucar.data.sync

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import ru.rennono.inucar.data.SessionExpired
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.local.LocalRecords

/** Serializes scheduling of account-scoped blob uploads through WorkManager and waits for their outcome. */
class AccountSyncBlobUploads(
    context: Context,
    private val local: LocalRecords,
    private val handle: SessionHandle,
    private val worker: Class<out AccountSyncBlobWorker> = AccountSyncBlobWorker::class.java,
    private val constraints: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build(),
) {
    /**
     * Resolved on first use from the application context.
     */
    private val manager by lazy { WorkManager.getInstance(context.applicationContext) }

    suspend fun upload(digest: String, missingOnServer: Boolean): Boolean {
        val work = AccountBlobWork(handle.accountId, digest)
        // Throws IllegalStateException when the session's account does not match the account of
        // the local records.
        check(work.matches(local.accountId))
        // The mutex lives in the companion, so two concurrent calls for the same digest cannot
        // both find no unfinished job and enqueue twice.
        val id = schedules.withLock {
            if (!handle.lifetime.isActive) throw SessionExpired()
            val prior = manager.getWorkInfosForUniqueWorkFlow(work.uniqueName).first()
            prior.firstOrNull { !it.state.isFinished }?.id ?: run {
                // withLock is inline, so this returns from upload itself without waiting on any
                // job.
                if (!missingOnServer && prior.any { it.state == WorkInfo.State.SUCCEEDED && it.uploaded }) return true
                // With no local copy there is nothing to send, so the result is false.
                if (digest !in local.blobs) return false
                if (!handle.lifetime.isActive) throw SessionExpired()
                val request = OneTimeWorkRequest.Builder(worker)
                    .setInputData(workDataOf("owner" to work.owner, "digest" to work.digest))
                    .addTag(AccountBlobWork.ownerTag(work.owner))
                    .setConstraints(constraints)
                    .keepResultsForAtLeast(1, TimeUnit.DAYS)
                    .build()
                // Awaiting the enqueue result means the id below is known to WorkManager before it
                // is observed.
                manager.enqueueUniqueWork(work.uniqueName, ExistingWorkPolicy.KEEP, request).result.await()
                request.id
            }
        }
        // Stop waiting once the work has finished or has gone back to the queue for a retry.
        val terminal = withTimeoutOrNull(125_000L) {
            // After 125 seconds without a match this gives null, which is reported below as an
            // incomplete transfer.
            manager.getWorkInfoByIdFlow(id).filterNotNull().first { info ->
                info.state.isFinished ||
                    info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0
            }
        }
        // Results are discarded once the session has ended.
        if (!handle.lifetime.isActive) throw SessionExpired()
        // This covers a timeout, failure, cancellation and a job sent back to the queue for a
        // retry.
        if (terminal == null || terminal.state != WorkInfo.State.SUCCEEDED) {
            throw IOException("Account attachment transfer is incomplete")
        }
        return terminal.uploaded
    }

    /**
     * A job that wrote no "uploaded" key reads as false.
     */
    private val WorkInfo.uploaded get() = outputData.getBoolean("uploaded", false)

    companion object {
        private val schedules = Mutex()

        // Cancels every job tagged for this owner, whatever its digest.
        fun cancel(context: Context, owner: String) {
            WorkManager.getInstance(context).cancelAllWorkByTag(AccountBlobWork.ownerTag(owner))
        }
    }
}

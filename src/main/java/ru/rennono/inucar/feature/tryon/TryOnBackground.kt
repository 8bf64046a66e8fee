/*
 * Schedules WorkManager reconcile work for one owner's pending try-on operation and pending share
 * receipts. enqueuePending reads both stores on the IO dispatcher and passes each item to the
 * public enqueue methods, which all build their request in the private enqueue. Nothing is
 * scheduled while sessionFor is null, so it must be set first.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal object TryOnBackground {
    /**
     * Only its null check is used in this object; clearing it stops all further scheduling.
     */
    @Volatile var sessionFor: (suspend (String) -> TryOnBackgroundSession?)? = null

    suspend fun enqueuePending(context: Context, owner: String) {
        if (sessionFor == null || !owner.matches(tryOnIdentifier)) return
        val pending = withContext(Dispatchers.IO) {
            // A failed load yields null, so only share receipts get scheduled in that case.
            loadForTryOn { tryOnOperationStore(context).load(owner) }.getOrNull()
        }
        // The upload or replace path blocks on the enqueue result, which is why this runs on IO.
        pending?.let { withContext(Dispatchers.IO) { enqueue(context, it) } }
        withContext(Dispatchers.IO) { tryOnShareStore(context).recent(owner) }.forEach { receipt ->
            if (receipt.pending) enqueueShare(context, receipt)
        }
    }

    fun enqueue(context: Context, operation: PendingTryOn, networkType: NetworkType = NetworkType.CONNECTED) {
        if (operation.paused) return
        enqueue(context, operation.accountId, operation.key, null, operation.needsUpload, operation.replaceScheduledWork, networkType)
    }

    fun enqueueShare(context: Context, receipt: TryOnShareReceipt) {
        if (receipt.pending) enqueue(context, receipt.owner, receipt.key, receipt.renderId, false, false, NetworkType.CONNECTED)
    }

    private fun enqueue(
        context: Context,
        owner: String,
        key: String,
        renderIdForShare: String?,
        upload: Boolean = false,
        replaceScheduledWork: Boolean = false,
        network: NetworkType = NetworkType.CONNECTED
    ) {
        sessionFor ?: return
        // Uploads and replacements start at once and others wait 30 seconds; retries back off
        // exponentially from 30 seconds.
        val request = OneTimeWorkRequestBuilder<TryOnReconcileWorker>().setInputData(
            Data.Builder().putString("owner", owner).putString("key", key).putString("renderIdForShare", renderIdForShare).build()
        ).addTag(tryOnWorkTag(owner)).setConstraints(
            Constraints.Builder().setRequiredNetworkType(network).build()
        ).setInitialDelay(if (upload || replaceScheduledWork) 0 else 30, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // A name like "tryon:render:owner:key" keeps render work apart from share work for the
        // same key; KEEP leaves queued work, REPLACE swaps it.
        val operation = WorkManager.getInstance(context).enqueueUniqueWork(
            "tryon:${renderIdForShare ?: "render"}:$owner:$key",
            if (replaceScheduledWork) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
        // Uploads and replacements wait until the work is actually enqueued
        if (upload || replaceScheduledWork) operation.result.get()
    }
}

/*
 * Reconciles one saved try-on operation in the background while holding the store's shared
 * reconciliation lock, so runs that use that lock never overlap. The owner's operation is loaded
 * for the given key, and its render job is found by id or by key. When no job is found, the code
 * tries to upload the source instead, then records the job status through the store. The result is
 * Retry while the status is not accepted or the job is unfinished, and Done otherwise.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class TryOnBackgroundReconcile(
    private val store: TryOnOperationStore,
    private val byKey: suspend (String, String) -> RenderJob?,
    private val byId: suspend (String, String) -> RenderJob?,
    private val onFinished: (RenderJob) -> Unit = {},
    private val submit: (suspend (PendingTryOn, File) -> RenderJob?)? = null,
) {
    suspend fun run(owner: String, key: String): ReconcileResult = reconcileTryOn {
        TryOnOperationStore.reconciliation.withLock {
            val operation = store.load(owner)
                ?.takeIf { it.key == key && !it.paused }
                ?.let { store.restoreStaging(it) }
                ?: return@withLock ReconcileResult.Done
            // With no job id yet, a submission rejection recorded for this same key ends the
            // operation rather than uploading it again.
            if (operation.jobId == null) {
                val rejection = store.submissionRejection(owner)
                if (rejection?.key == key) {
                    store.finish(operation)
                    return@withLock ReconcileResult.Done
                }
            }
            // A known job id is looked up by id only; no fallback to the key lookup.
            val status = operation.jobId
                ?.let { byId(owner, it) ?: return@withLock ReconcileResult.Done }
                ?: byKey(owner, key)
                ?: run {
                    if (store.discardUnacceptedLegacyReceipt(operation)) return@withLock ReconcileResult.Done
                    upload(operation) ?: return@withLock ReconcileResult.Done
                }
            // Cancellation is checked before acceptBackground, so a cancelled run records no
            // status.
            coroutineContext.ensureActive()
            status.takeIf { operation.acceptsStatus(it) }
                ?: return@withLock ReconcileResult.Retry
            if (!store.acceptBackground(operation, status)) return@withLock ReconcileResult.Done
            if (!status.finished) return@withLock ReconcileResult.Retry
            onFinished(status)
            ReconcileResult.Done
        }
    }

    private suspend fun upload(operation: PendingTryOn): RenderJob? {
        val submit = submit ?: return null
        // Uploads only when the operation still needs it and the stored copy equals this one;
        // otherwise this returns null, which makes run answer Done.
        if (!operation.needsUpload || store.load(operation.accountId) != operation) return null
        val file = store.uploadSource(operation) ?: return null
        coroutineContext.ensureActive()
        return try {
            submit(operation, file)
        } catch (rejected: TryOnSubmissionRejected) {
            coroutineContext.ensureActive()
            store.rejectSubmission(operation, rejected.status)
            null
        }
    }

}

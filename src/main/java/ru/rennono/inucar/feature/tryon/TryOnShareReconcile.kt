package ru.rennono.inucar.feature.tryon

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves a persisted pending share receipt: reads the stored receipt, asks the status endpoint for its state (falling back
 * to the create call for servers without that endpoint) and stores the outcome. Calls are serialized through a shared lock.
 */
class TryOnShareReconcile(private val store: TryOnShareStore, private val request: suspend (TryOnShareReceipt, Boolean) -> TryOnShareResponse) {
    /**
     * The lock lives in the companion object, so runs from every instance are serialized, not just
     * runs on this one.
     */
    private companion object { val requestLock = Mutex() }

    suspend fun run(owner: String, renderId: String, key: String, onReady: (TryOnShareReceipt) -> Unit = {}): ReconcileResult = requestLock.withLock {
        val current = store.load(owner, renderId) ?: return@withLock ReconcileResult.Done
        // A missing, replaced or already resolved receipt ends without any request.
        if (current.key != key || !current.pending) return@withLock ReconcileResult.Done
        val attempted = try {
            val response = try {
                request(current, false)
            } catch (error: TryOnHttpError) {
                // Falling back to the create call is allowed only while no server job id is known;
                // otherwise the error is rethrown.
                val compatibilityCreate = error.status == 404 && error.code == "render_share_not_found" && current.serverJobId == null ||
                    error.status == 405 && error.code == "method_not_allowed" && current.serverJobId == null
                if (!compatibilityCreate) throw error
                // Errors from this create call are mapped by the outer handler.
                request(current, true)
            }
            val job = response.job
            // A response for a different job than the stored one is treated as a failure.
            if (job != null && current.serverJobId != null && job.id != current.serverJobId) {
                current.copy(failure = TryOnShareFailure.Failed)
            } else if (job?.status == JobStatus.Failed) {
                current.copy(failure = TryOnShareFailure.Failed)
            } else {
                // Keep the known job id when the response carries none.
                current.copy(serverJobId = job?.id ?: current.serverJobId, link = response.availableLink)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: TryOnHttpError) {
            when {
                // An expired or deleted share is marked unavailable rather than failed.
                error.status == 404 || error.status == 410 -> current.copy(failure = TryOnShareFailure.Unavailable)
                error.status in listOf(400, 409, 422) -> current.copy(failure = TryOnShareFailure.Failed)
                else -> throw error
            }
        }
        // A run cancelled after the request finishes stops here, so its outcome is never stored.
        coroutineContext.ensureActive()
        if (!store.update(current, attempted)) return@withLock ReconcileResult.Done
        if (attempted.pending) ReconcileResult.Retry else {
            if (attempted.link != null) onReady(attempted)
            ReconcileResult.Done
        }
    }
}

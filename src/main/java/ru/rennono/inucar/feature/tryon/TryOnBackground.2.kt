/*
 * Helpers for background try-on reconciliation run a reconcile block and turn its outcome into
 * Retry or Done. reconcileTryOn sorts failures using isRetryableTryOnFailure, while
 * reconcileInTryOnSession ties the block to a lifetime Job so that the end of that lifetime
 * cancels the work and reports Done. Store factories, a per-owner tag and a retry cap complete the
 * set.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.SessionExpired
import ru.rennono.inucar.data.SessionStorageFailure

private const val MaxTryOnWorkAttempts = 15

internal suspend fun reconcileTryOn(block: suspend () -> ReconcileResult): ReconcileResult =
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it never becomes Retry or Done.
        throw cancelled
    } catch (failure: Exception) {
        when {
            isRetryableTryOnFailure(failure) -> ReconcileResult.Retry
            // Known non-retryable failures finish the work; for example, ApiFailure with status
            // 404 gives Done, and 503 gives Retry.
            failure is SessionExpired ||
                failure is LostTryOnReceipt ||
                failure is TryOnSignInRequired ||
                failure is TryOnHttpError ||
                failure is ApiFailure ||
                failure is IllegalArgumentException ||
                failure is IllegalStateException -> ReconcileResult.Done
            else -> throw failure
        }
    }

/**
 * Sign-in and lost-receipt failures are matched first, so they are never retried.
 */
internal fun isRetryableTryOnFailure(error: Throwable): Boolean =
    when (error) {
        is TryOnSignInRequired, is LostTryOnReceipt -> false
        is TryOnHttpError -> isRetryableTryOnHttpStatus(error.status)
        is ApiFailure -> isRetryableTryOnHttpStatus(error.status)
        is IOException, is SessionStorageFailure -> true
        else -> false
    }

/** Request timeout, too many requests and server errors are worth retrying. */
private fun isRetryableTryOnHttpStatus(status: Int): Boolean =
    status == 408 || status == 429 || status >= 500

internal fun tryOnOperationStore(context: Context): TryOnOperationStore =
    TryOnOperationStore(File(context.filesDir, "tryon"))

internal fun tryOnShareStore(context: Context): TryOnShareStore =
    TryOnShareStore(File(context.noBackupFilesDir, "tryon-shares"))

internal suspend fun reconcileInTryOnSession(
    lifetime: Job,
    block: suspend () -> ReconcileResult,
): ReconcileResult = coroutineScope {
    // An already-ended lifetime gives Done without running the block.
    if (!lifetime.isActive) return@coroutineScope ReconcileResult.Done
    // Lazy start keeps the block from running until await, after the cancel handler is registered.
    val request = async(start = CoroutineStart.LAZY) { block() }
    // As a child of lifetime, handoff completes when lifetime is cancelled, and its handler
    // cancels request.
    val handoff = Job(lifetime)
    val cancellation = handoff.invokeOnCompletion { request.cancel() }
    try {
        try {
            request.await()
        } catch (cancelled: CancellationException) {
            // A cancelled caller rethrows; only cancellation from an ended lifetime becomes Done.
            currentCoroutineContext().ensureActive()
            if (lifetime.isActive) throw cancelled
            ReconcileResult.Done
        }
    } finally {
        cancellation.dispose()
        // Completing handoff keeps lifetime from holding an active child.
        handoff.complete()
    }
}

/** Map a reconciled render to its completion kind. */
internal fun RenderJob.completionKind(): TryOnCompletionKind = when (status) {
    // Only Ready maps to Ready; every other status counts as Failed.
    JobStatus.Ready -> TryOnCompletionKind.Ready
    else -> TryOnCompletionKind.Failed
}

/** Owner-derived tag for the try-on work of one owner. */
internal fun tryOnWorkTag(owner: String): String =
    "tryon-owner:$owner"

/** Cap reconciliation retries below the maximum attempt count. */
internal fun canRetryTryOnWork(runAttemptCount: Int): Boolean =
    runAttemptCount < MaxTryOnWorkAttempts - 1

/*
 * Applies a job update to an operation, trying background acceptance only for finished jobs.
 */
package ru.rennono.inucar.feature.tryon

fun recordUpdated(
    flow: TryOnFlow,
    job: RenderJob,
    operation: PendingTryOn
): PendingTryOn {
    // When the job is unfinished or acceptBackground returns false, the store's accept result is
    // returned.
    return if (job.finished && flow.store.acceptBackground(operation, job)) {
        // Builds the result locally from the job's id, status and credit state, not from a store
        // result.
        operation.copy(jobId = job.id, status = job.status, creditState = job.creditState)
    } else {
        flow.store.accept(operation, job)
    }
}

/*
 * Treats an upload as settled once the stored entry is null, has another key, has a job id, or is
 * paused.
 */
package ru.rennono.inucar.feature.tryon

private fun isUploadSettled(on: PendingTryOn?, operation: PendingTryOn): Boolean =
    on?.key != operation.key || on.jobId != null || on.paused

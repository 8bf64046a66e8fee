/*
 * Holds a serializable queued trial with its key, optional account, payload, retry time and last
 * failure. workAt turns a session, the scheduled time and now into Wait, Reschedule or Send,
 * checking the session first, then the schedule, then the time.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

@Serializable
data class PendingStudioTrial(
    val key: String,
    val accountId: String?,
    val payload: StudioTrialPayload,
    val retryAt: Long = 0L,
    val failure: TrialFailure? = null,
) {
    fun workAt(
        session: StudioTrialSession?,
        scheduledAt: Long,
        now: Long,
    ): StudioTrialWork = when {
        session == null || session.accountId != accountId || !session.isCurrent() ->
            StudioTrialWork.Wait
        // For example, retryAt 5000 with scheduledAt 0 gives Reschedule even when now is past
        // 5000.
        scheduledAt != retryAt ->
            StudioTrialWork.Reschedule
        now < retryAt ->
            StudioTrialWork.Wait
        else ->
            StudioTrialWork.Send
    }
}

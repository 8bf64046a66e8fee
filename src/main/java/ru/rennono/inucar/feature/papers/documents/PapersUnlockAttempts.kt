/*
 * Tracks at most one pending unlock attempt. A caller begins an attempt, may switch it from
 * biometric to credential with fallback, completes it with finish, reads it with await, and then
 * calls release to free the slot. stopBiometric and cancel invalidate the pending attempt, so
 * await returns Cancelled.
 */
package ru.rennono.inucar.feature.papers.documents

import kotlinx.coroutines.CompletableDeferred
import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

class PapersUnlockAttempts {
    class Attempt(
        var method: UnlockMethod
    ) {
        val result = CompletableDeferred<EuroUnlockResult>()

        var invalidated = false
    }

    private var pending: Attempt? = null

    fun begin(method: UnlockMethod): Attempt? {
        if (pending != null) return null
        return Attempt(method).also { pending = it }
    }

    fun fallback(attempt: Attempt): Boolean {
        // Fallback applies only to the current, unfinished biometric attempt.
        if (pending !== attempt || attempt.result.isCompleted || attempt.method != UnlockMethod.BIOMETRIC)
            return false
        attempt.method = UnlockMethod.CREDENTIAL
        return true
    }

    fun finish(
        attempt: Attempt,
        method: UnlockMethod,
        result: EuroUnlockResult
    ): Boolean {
        // The method must match, so a biometric result that arrives after fallback is rejected.
        return pending === attempt &&
            attempt.method == method &&
            attempt.result.complete(result)
    }

    suspend fun await(attempt: Attempt): EuroUnlockResult {
        val result = attempt.result.await()
        // A real result still reads as Cancelled if the attempt was released or invalidated before
        // await resumes.
        return if (pending === attempt && !attempt.invalidated) result else EuroUnlockResult.Cancelled
    }

    fun release(attempt: Attempt) {
        if (pending !== attempt) return
        attempt.result.complete(EuroUnlockResult.Cancelled)
        pending = null
    }

    fun stopBiometric() {
        pending?.takeIf { it.method == UnlockMethod.BIOMETRIC }?.let(::invalidate)
    }

    fun cancel() {
        pending?.let(::invalidate)
    }

    private fun invalidate(attempt: Attempt) {
        attempt.invalidated = true
        attempt.result.complete(EuroUnlockResult.Cancelled)
    }
}

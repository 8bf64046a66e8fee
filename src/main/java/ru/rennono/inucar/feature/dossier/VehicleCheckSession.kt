/*
 * Keeps a Compose-observable snapshot of archived vehicle checks in step with a remote client,
 * replacing `data` with whatever the archive returns after each merge or removal. `followChecks`
 * drives the steady loop: reload the cache, refresh paged history until one refresh succeeds, poll
 * pending checks, then wait. `submit` allows one start at a time, runs consent authorization and
 * then `start`. Most suspending paths recheck the caller's `isCurrent` after network calls, so
 * stale results are dropped rather than merged.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class VehicleCheckSession(
    val archive: VehicleCheckArchive,
    val client: OpenVehicleCheckClient,
    private val onPending: () -> Unit = {},
    private val onReconcile: () -> Unit = {},
) {
    var data by mutableStateOf(CheckArchiveData())
        private set
    var submitting by mutableStateOf(false)
        private set

    suspend fun loadCache() { data = archive.openChecks() }
    suspend fun refreshHistory() {
        val seen = linkedSetOf<String>(); var cursor: String? = null
        do {
            val page = client.history(cursor)
            data = archive.mergeChecks(page.checks)
            // `seen.add` returns false for a cursor already visited, which ends the loop; pages
            // with cursors a, b, a stop after the third page instead of cycling.
            cursor = page.nextCursor?.takeIf(seen::add)
        } while (cursor != null)
        if (needsVehicleCheckReconciliation(data)) onReconcile()
    }
    suspend fun openReadyReport(
        id: String,
        allowNetwork: Boolean,
        isCurrent: () -> Boolean = { true },
    ): CheckRecord? {
        if (!isCurrent()) return null
        loadCache()
        if (!isCurrent()) return null
        // A ready report already in the cache is returned without any network call.
        data.readyReport(id)?.let { return it }
        // Checks listed as removed are never fetched again; the id comparison ignores case, as it
        // does below.
        if (!allowNetwork || data.removed.any { it.equals(id, ignoreCase = true) }) return null
        val record = client.read(id).check ?: return null
        // Only a finished record whose job id matches the requested id is merged.
        if (!record.ready || !record.jobId.equals(id, ignoreCase = true)) return null
        // The read suspended, so cancellation and `isCurrent` are checked again before the archive
        // is changed.
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) return null
        data = archive.mergeChecks(listOf(record))
        return data.readyReport(id).takeIf { isCurrent() }
    }
    suspend fun pollPending(
        isCurrent: () -> Boolean = { true },
        deliverLocal: ((CheckRecord) -> Boolean)? = null,
    ) {
        data.awaitingRefresh().forEach { old ->
            if (!isCurrent()) return
            // A failed read only skips this check; it is retried on the next poll.
            val reply = try {
                client.read(old.jobId)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                return@forEach
            }
            currentCoroutineContext().ensureActive()
            if (!isCurrent()) return
            val refreshed = reply.check
            when {
                // A refreshed record is merged only if its job id, target and purpose still match
                // the archived one.
                refreshed != null &&
                    refreshed.jobId.equals(old.jobId, ignoreCase = true) &&
                    refreshed.target == old.target &&
                    refreshed.purpose == old.purpose ->
                    data = archive.mergeChecks(listOf(refreshed))
                // With no record returned, only a status of "missing" or "deleted" removes the
                // check; the flag passed is true only for "deleted".
                refreshed == null && (reply.status == "missing" || reply.status == "deleted") ->
                    data = archive.removeCheck(old.jobId, reply.status == "deleted")
            }
        }
        // The context is captured so the non-suspending delivery callback can still observe
        // cancellation.
        val cancellation = currentCoroutineContext()
        data = archive.finishReadyDeliveries { delivery ->
            cancellation.ensureActive()
            // A delivery counts as finished when the session is current and it either needs no
            // local delivery or `deliverLocal` exists and returns true.
            isCurrent() && (!delivery.usesLocalDelivery || deliverLocal != null && deliverLocal(delivery))
        }
    }
    suspend fun submit(
        target: CheckTarget,
        purpose: CheckPurpose,
        vehicle: CheckVehicleDetails,
        accepting: Boolean,
        onAuthorized: () -> Unit,
        canSend: suspend () -> Boolean,
        targetIsCurrent: () -> Boolean,
    ): CheckStartOutcome {
        // A second call while one is running returns Obsolete without touching the client.
        if (submitting) return CheckStartOutcome.Obsolete
        submitting = true
        return try {
            authorizeVehicleCheck(accepting,
                update = { accepted -> if (accepted) client.changeConsent(true) else client.readConsent() },
                isCurrent = targetIsCurrent, save = archive::saveConsent,
                start = { consent -> onAuthorized(); start(target, purpose, consent, vehicle, canSend, targetIsCurrent) })
        } finally { submitting = false }
    }
    /**
     * A failed start may still have reached the server, so open history is
     * refreshed before the error is rethrown.
     */
    internal suspend fun start(
        target: CheckTarget,
        purpose: CheckPurpose,
        consentVersion: String,
        vehicle: CheckVehicleDetails,
        canSend: suspend () -> Boolean,
        isCurrent: () -> Boolean,
    ): CheckReply = try {
        // `isCurrent` is checked both before and after the suspending `canSend`, so a target
        // changed during that wait blocks the send.
        client.start(target, purpose, consentVersion, vehicle) { isCurrent() && canSend() && isCurrent() }
            .also { reply ->
                reply.checkFor(target)?.let {
                    data = archive.mergeChecks(listOf(it))
                    if (it.pending) {
                        onReconcile()
                        onPending()
                    }
                }
            }
    } catch (error: Exception) {
        // Cancellation and the consent-required error propagate at once, with no history refresh.
        if (error is CancellationException || error is VehicleCheckConsentRequired) throw error
        try {
            refreshHistory()
        } catch (refreshError: Exception) {
            // A refresh failure is swallowed so the original start error is the one rethrown.
            if (refreshError is CancellationException) throw refreshError
        }
        throw error
    }
    suspend fun remove(id: String) {
        val status = client.remove(id).status
        // Any status other than "missing" or "deleted" is treated as failure and the local record
        // is kept.
        if (status != "missing" && status != "deleted") throw IOException("Check could not be removed")
        data = archive.removeCheck(id)
    }
    suspend fun followChecks() {
        // Starts true and becomes false after the first successful refresh, so a failed refresh is
        // retried on every pass.
        var refreshHistory = true
        while (true) {
            try {
                loadCache()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
            if (refreshHistory) {
                try {
                    refreshHistory()
                    refreshHistory = false
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                }
            }
            try {
                pollPending()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
            // Waits 4000 ms while checks await refresh, otherwise 8000 ms.
            delay(if (data.awaitingRefresh().isEmpty()) 8000L else 4000L)
        }
    }
}

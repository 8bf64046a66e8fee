/*
 * Keeps the studio workspace's client order links and remote-sign actions in step, running its
 * work on the supplied coroutine scope. Each link record is compared with the fingerprint of a
 * snapshot built from the current book; if any is stale, a background job rereads storage and
 * republishes each link under a mutex. Pending revocations are retried under that same lock, so a
 * republish and a revocation of one order do not interleave. User actions go through one
 * busy-guarded launcher that clears the notice first and turns a failure into a string resource.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.feature.studiowork.clientorder.studioOwnerOrderSnapshot

@Suppress("LocalVariableName", "VariableNaming")
class StudioWorkspaceState(
    internal val context: Context,
    private val scope: CoroutineScope,
    val storage: StudioBookStore,
) {
    /**
     * Handle of the refresh job, checked so that only one refresh runs at a time.
     */
    private var linkRefresh: Job? = null
    /**
     * Held for every publish and revocation, in both the refresh job and the revocation retry.
     */
    private val linkLock = Mutex()

    /**
     * The pending flag is checked again inside the lock because a refresh or another retry may
     * change the record between the outer check and taking the lock.
     */
    suspend fun retryLinkRevocations() {
        for ((orderID, record) in linkRecords) {
            if (!record.pendingRevocation) continue
            try {
                linkLock.withLock {
                    val latest = linkRecords[orderID]
                    if (latest?.pendingRevocation == true) finishLinkRevocation(orderID)
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that it stops the loop instead of being swallowed by
                // the general catch below.
                throw failure
            } catch (failure: Exception) {
                // The revocation stays pending and is retried on the next call.
            }
        }
    }

    /**
     * Inspection signature state is passed only when the book has an inspection for this order,
     * and is null otherwise.
     */
    private fun snapshotFor(order: StudioOrder, current: StudioBookFile): StudioOrderLinkSnapshot {
        val inspection = current.book.inspection(order.id)
        return studioOwnerOrderSnapshot(
            order,
            current.book,
            current.raw,
            orderNumber(context, order),
            studioTier,
            inspection?.let { inspectionSignatureState(current.book, it) },
        )
    }

    /** Marks the links whose published snapshot no longer matches the current book. */
    private fun checkLinkFreshness() {
        // With no current book, the flag keeps its previous value.
        val current = current ?: return
        // Records whose order is missing from the book count as fresh, and an empty record map
        // yields false.
        linkOutOfDate = linkRecords.any { (orderID, record) ->
            val order = current.book.order(orderID) ?: return@any false
            record.needsRefresh(snapshotFor(order, current).fingerprint)
        }
    }

    fun refreshOrderLinks() = scheduleLinkRefresh()

    private fun scheduleLinkRefresh() {
        checkLinkFreshness()
        // Freshness is recomputed first, and a refresh runs only in "server" storage mode when
        // some link is stale.
        if (!linkOutOfDate || storageMode != "server") return
        // A call made while a refresh is active is dropped rather than queued.
        if (linkRefresh?.isActive == true) return
        linkRefresh = scope.launch {
            // The keys are copied so the loop can continue while the map changes across
            // suspensions.
            linkRecords.keys.toList().forEach { orderID ->
                // Automatic republishing is best effort: a failed link is left for the next refresh.
                try {
                    linkLock.withLock {
                        val record = linkRecords[orderID] ?: return@withLock
                        if (record.pendingRevocation) return@withLock
                        // Storage is reread inside the lock, so each publish uses the latest saved
                        // book rather than the in-memory copy used for the freshness check.
                        val latest = storage.read()
                        val order = latest.book.order(orderID) ?: return@withLock
                        publishClientLinkLocked(order, latest, automatic = true)
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                }
            }
        }
    }

    /**
     * The first matching branch wins. A StudioLinkFailure with an unknown code and status 401
     * yields the relogin message, while one with status 500 yields the unavailable message.
     */
    internal fun remoteSignError(error: Exception): Int = when (error) {
        is StudioSignEditChanged -> R.string.sw_remote_sign_edition_changed
        is StudioSignAlreadySigned -> R.string.sw_remote_sign_already_signed
        is StudioLinkFailure -> when (error.code) {
            "max_required" -> R.string.sw_remote_sign_max
            "server_storage_required" -> R.string.sw_remote_sign_storage
            "order_link_required" -> R.string.sw_remote_sign_offline
            "order_not_synced" -> R.string.sw_remote_sign_not_synced
            "sign_request_closed", "sign_request_expired", "sign_request_not_found" ->
                R.string.sw_remote_sign_closed
            "already_signed" -> R.string.sw_remote_sign_already_signed
            "document_changed" -> R.string.sw_remote_sign_edition_changed
            "rate_limited" -> R.string.sw_remote_sign_rate
            "document_too_large" -> R.string.sw_remote_sign_size
            "invalid_document" -> R.string.sw_remote_sign_pdf_error
            else -> when (error.status) {
                401 -> R.string.sw_link_relogin
                else -> R.string.sw_remote_sign_unavailable
            }
        }
        is StudioSignFailure -> when (error.code) {
            "document_too_large" -> R.string.sw_remote_sign_size
            "invalid_document" -> R.string.sw_remote_sign_pdf_error
            "not_saved" -> R.string.sw_remote_sign_not_saved
            "server_storage_required" -> R.string.sw_remote_sign_storage
            "sync_failed" -> R.string.sw_remote_sign_offline
            "company_incomplete" -> R.string.sw_fill_company
            else -> R.string.sw_remote_sign_unavailable
        }
        is ApiFailure -> when (error.status) {
            401 -> R.string.sw_link_relogin
            else -> R.string.sw_remote_sign_offline
        }
        is IOException -> R.string.sw_remote_sign_offline
        else -> R.string.sw_remote_sign_unavailable
    }

    /**
     * The retry target is cleared together with the notice, so it never outlives the message it
     * belongs to.
     */
    fun dismissNotice() {
        notice = null
        failedStageOrderId = null
    }

    private fun execute(
        error: Int,
        reportRemoteSignError: Boolean = false,
        retryStageOrderId: String? = null,
        onSuccess: () -> Unit = {},
        action: suspend () -> Unit,
    ) {
        // busy is set synchronously before launching, so a second tap is ignored until the running
        // action ends.
        if (busy) return
        busy = true
        dismissNotice()
        scope.launch {
            try {
                action()
                // onSuccess runs only when the action returns without throwing.
                onSuccess()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (reportRemoteSignError) {
                    val sessionExpired = (failure as? ApiFailure)?.status == 401 || (failure as? StudioLinkFailure)?.status == 401
                    notice = remoteSignError(failure)
                    // A stage is marked for retry only when a retry id was given, the session has
                    // not expired (401) and the failure is neither an edition change nor an
                    // already-signed document.
                    if (retryStageOrderId != null &&
                        !sessionExpired &&
                        (failure !is StudioSignEditChanged && failure !is StudioSignAlreadySigned)
                    ) {
                        failedStageOrderId = retryStageOrderId
                    }
                } else {
                    notice = error
                }
            } finally {
                // The finally block clears busy on success, failure and cancellation alike.
                busy = false
            }
        }
    }
}

/*
 * Runs a workspace's remote-signing and client-link actions, with signing changes serialized by
 * signingPoll and link publishing by linkLock. Cancel and reject go through execute, drop the
 * request cached under the lowercased order id and set a notice; reject also re-syncs the book,
 * reloads it from storage and schedules a link refresh.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.R

class StudioWorkspaceState {
    val storage: StudioBookStore
    private val api: StudioOrderLinks
    private val signing: StudioRemoteSignApi
    private val requests: SnapshotStateMap<String, StudioRemoteSignRequest> = mutableStateMapOf()
    private val signingPoll = Mutex()
    private val linkLock = Mutex()

    /**
     * Throws StudioSignFailure before any server call when canSyncSigning is false; the cached
     * request is removed only after signing.cancel returns.
     */
    suspend fun revokeSignatureLink(orderId: String) {
        signingPoll.withLock {
            if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
            signing.cancel(orderId)
            // Keys are lowercased, so "AB1" and "ab1" share one entry.
            requests.remove(orderId.lowercase())
            setNotice(R.string.sw_remote_sign_cancelled)
        }
    }

    /** Отменяет запрос подписи для заказа. */
    fun cancelSignatureRequest(orderId: String) {
        execute(R.string.sw_remote_sign_unavailable, true) {
            revokeSignatureLink(orderId)
        }
    }

    /** Отклоняет запрос подписи и обновляет текущую книгу. */
    fun rejectSignatureRequest(orderId: String, requestId: String) {
        execute(R.string.sw_remote_sign_unavailable, true) {
            signingPoll.withLock {
                signing.reject(orderId, requestId)
                requests.remove(orderId.lowercase())
                try {
                    syncSigningBook()
                    val refreshed = storage.read()
                    setCurrent(refreshed)
                    scheduleLinkRefresh()
                } catch (error: CancellationException) {
                    throw error
                } catch (e: Exception) {
                    setNotice(R.string.sw_remote_sign_reject_sync_failed)
                }
            }
        }
    }

    fun closePdf() {
        setPdf(null)
    }

    /**
     * Throws StudioWriteException when the stored book lacks the order; checkNotNull turns a null
     * link into IllegalStateException.
     */
    suspend fun publishClientLink(orderId: String): String = linkLock.withLock {
        val file = storage.read()
        val order = file.book.order(orderId) ?: throw StudioWriteException()
        checkNotNull(publishClientLinkLocked(order, file))
    }

}

/*
 * Tracks remote signing requests, per-order refresh flags and per-order error codes in Compose
 * snapshot maps, all keyed by the lowercased order id. refreshSignatureRequest fetches an order's
 * request under a shared mutex, stores or removes it, and syncs and re-reads the book when the
 * server holds a signed result that is not stored locally.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.R

class StudioWorkspaceState(
    private val storage: StudioBookStore,
    private val signing: StudioRemoteSignApi,
    private val signingPoll: Mutex = Mutex(),
) {
    private val requests: SnapshotStateMap<String, StudioRemoteSignRequest> = mutableStateMapOf()
    private val signedDocumentErrors: SnapshotStateMap<String, Int> = mutableStateMapOf()
    private val refreshingSignatures = mutableStateMapOf<String, Boolean>()

    // Fetches the remote signing request for an order and re-reads the book when the
    // signed result still has to be pulled from the server.
    suspend fun refreshSignatureRequest(orderId: String) {
        if (!canSyncSigning() || busy) return
        // Root-locale lowercasing makes "AB12" and "ab12" share one map entry whatever the device
        // locale.
        val normalized = orderId.lowercase(Locale.ROOT)
        if (isRefreshingSignature(normalized)) return
        // Set before waiting on the lock, so a repeat call for the same order returns early
        // instead of queueing.
        refreshingSignatures[normalized] = true
        try {
            signingPoll.withLock {
                if (busy) return@withLock
                val previous = requests[normalized]
                val request = signing.fetch(normalized)
                // busy is checked again because it may have changed while fetch was suspended; the
                // fetched result is then dropped.
                if (busy) return@withLock
                if (request == null) {
                    requests.remove(normalized)
                } else {
                    requests[normalized] = request
                }
                // The notice appears only when a request that was pending is now gone.
                if (previous?.status == "pending" && request == null) {
                    setNotice(R.string.sw_remote_sign_cancelled)
                }
                val book = current
                val clientSignature = book?.book?.let { studioBook ->
                    studioBook.order(normalized)?.let { studioBook.clientAppSignature(it) }
                }
                // A signed request whose document or image is not stored locally yet.
                val missingSignedDocument = request?.status == "signed" &&
                    request.matches(clientSignature) &&
                    book != null &&
                    clientSignature != null &&
                    (
                        clientSignature.documentFileName?.let { fileName ->
                            storage.resolveAttachment(book, fileName)
                        } == null ||
                            storage.resolveAttachment(book, clientSignature.imageFileName) == null
                    )
                if ((request?.isWaitingForBook(clientSignature) == true) || missingSignedDocument) {
                    syncSigningBook()
                    current = storage.read()
                }
                // A successful pass clears any earlier error for this order.
                signedDocumentErrors.remove(normalized)
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not recorded as a signing error.
            throw error
        } catch (error: Exception) {
            signedDocumentErrors[normalized] = remoteSignError(error)
        } finally {
            // Runs on every exit, including the early returns inside the lock, so the order can be
            // refreshed again.
            refreshingSignatures.remove(normalized)
        }
    }

    private fun canSyncSigning(): Boolean = remoteSignAvailable && storageMode == "server"

}

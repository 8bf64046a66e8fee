/*
 * Prepares and sends a remote signing request for an order's signature document, and refuses to
 * send if the book changed in the meantime. The signing book is synced and read, the order and
 * signature are checked, and the document is rendered to bytes outside any lock. Under linkLock
 * the book is read and checked again with verifiedOrder, the client link is published, and the
 * book is read and checked once more before sending. Every storage read is passed to setCurrent,
 * and the sent request is kept per order.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StudioWorkspaceState(
    private val context: Context,
    private val storage: StudioBookStore,
    private val signing: StudioRemoteSignApi,
) {
    /**
     * Serializes the check, publish and send steps so that two deliveries through this instance
     * cannot interleave their link publishing and sending.
     */
    private val linkLock = Mutex()

    /**
     * Compose-observable map keyed by the order id lowercased with Locale.ROOT, so ids differing
     * only in case share one entry, and a later send replaces the earlier request.
     */
    private val requests = mutableStateMapOf<String, StudioRemoteSignRequest>()

    // Syncs the signing book, checks the order and its signatures, renders the document and
    // sends the signature request while holding the link lock.
    private suspend fun deliverSignatureRequest(
        orderId: String,
        edition: StudioNaryadEdition,
        signature: StudioSignature,
    ) {
        syncSigningBook()
        val file = storage.read().also(::setCurrent)
        var order = file.book.order(orderId) ?: throw StudioSignEditChanged()
        // The stored value is kept so that verifiedOrder can detect whether the saved image entry
        // changed during rendering.
        val imageFileName = file.files[signature.imageFileName]
            ?: throw StudioSignFailure("not_saved")
        if (studioNaryadEdition(order, file.book) != edition ||
            signature !in file.book.naryadSignatures(order)
        ) {
            throw StudioSignEditChanged()
        }
        val current = file.book.clientAppSignature(order)
        if (current != null && file.book.signatureState(order) == StudioSignatureState.Signed) {
            throw StudioSignAlreadySigned()
        }
        // Cancellation and StudioSignFailure are rethrown unchanged; any other rendering or read
        // error becomes invalid_document.
        val bytes = try {
            val pdf = renderNaryad(
                context = context,
                storage = storage,
                order = order,
                file = file,
                signoutSignature = signature,
            )
            withContext(Dispatchers.IO) { pdf.readBytes() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: StudioSignFailure) {
            throw error
        } catch (_: Exception) {
            throw StudioSignFailure("invalid_document")
        }
        linkLock.withLock {
            // The book may have changed while rendering ran, so it is read again under the lock
            // and compared with the first read.
            var latest = storage.read().also(::setCurrent)
            order = verifiedOrder(orderId, edition, signature, imageFileName, file, latest)
            publishClientLinkLocked(order, latest)
            // Publishing happens between the checks, so the book is read and verified again; the
            // send only runs if the order still matches.
            latest = storage.read().also(::setCurrent)
            verifiedOrder(orderId, edition, signature, imageFileName, file, latest)
            val request = signing.send(
                orderId = orderId,
                edition = edition,
                fileName = signature.imageFileName,
                bytes = bytes,
            )
            requests[orderId.lowercase(Locale.ROOT)] = request
        }
    }

    // Re-checks a freshly read book against the state the request was prepared from.
    private fun verifiedOrder(
        orderId: String,
        edition: StudioNaryadEdition,
        signature: StudioSignature,
        imageFileName: String,
        original: StudioBookFile,
        file: StudioBookFile,
    ): StudioOrder {
        val order = file.book.order(orderId) ?: throw StudioSignEditChanged()
        if (studioNaryadEdition(order, file.book) != edition ||
            signature !in file.book.naryadSignatures(order) ||
            file.files[signature.imageFileName] != imageFileName ||
            file.book.company != original.book.company
        ) {
            throw StudioSignEditChanged()
        }
        // Counts as already signed only when a client app signature exists and the state is
        // Signed; either alone passes.
        if (file.book.clientAppSignature(order) != null &&
            file.book.signatureState(order) == StudioSignatureState.Signed
        ) {
            throw StudioSignAlreadySigned()
        }
        // Even a fully matching order fails here when canSyncSigning returns false.
        if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
        return order
    }
}

package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.R

class StudioWorkspaceState(
    val storage: StudioBookStore,
    private val syncStudio: suspend () -> Boolean,
) {
    /**
     * Serializes signing so concurrent calls cannot both save a new proof for the same order.
     */
    private val signingPoll = Mutex()

    private suspend fun syncSigningBook() {
        if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
        if (!syncStudio()) throw StudioSignFailure("sync_failed")
        // Checked again after the sync, because the sync can change the book and signing must
        // still be allowed afterwards.
        if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
    }

    // Stores the studio signature for the order (reusing an existing proof if there is one)
    // and delivers the signature request, all under the signing lock.
    fun sendForSignature(
        orderId: String,
        shown: StudioNaryadEdition,
        name: String,
        png: ByteArray,
        sent: () -> Unit,
    ) = execute(R.string.sw_remote_sign_unavailable, true, sent = sent) {
        signingPoll.withLock {
            val companyReady = book?.company?.name?.isNotBlank() == true
            if (!companyReady) throw StudioSignFailure("company_incomplete")
            syncSigningBook()
            // Read after the sync so that reuse and saving work on the synced book.
            var file = storage.read()
            setCurrent(file)
            var signature = reusableStudioProof(file, orderId, shown, name, png)
            if (signature == null) {
                file = storage.saveStudioProof(orderId, shown, name, png)
                setCurrent(file)
                signature = file.book.signatures.firstOrNull {
                    // Signature ids are matched ignoring case.
                    it.id.equals(signatureID(orderId, StudioSignerRole.studio), true)
                } ?: throw StudioSignFailure("not_saved")
            }
            try {
                deliverSignatureRequest(orderId, shown, signature)
            } catch (error: StudioLinkFailure) {
                // One more attempt when the server reports the order as not synced yet.
                if (error.code != "order_not_synced") throw error
                // Retried only once. A second failure of any kind propagates.
                deliverSignatureRequest(orderId, shown, signature)
            }
        }
    }

}

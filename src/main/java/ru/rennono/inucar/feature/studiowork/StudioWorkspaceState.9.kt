package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import java.io.File

// This file shows part 9 of 15 of the StudioWorkspaceState class. It holds the PDF
// rendering for naryads, the signed-document checks, and the signing-request lookups
// and refresh. Members used here but declared in other parts are listed below.
//
//   private fun setCurrent(file1: StudioBookFile)
//   val current: StudioBookFile?
//   private fun setPdf(file1: File)
//   val editable: Boolean
//   @Composable fun studioAttachment(s: String): File?
//   suspend fun refreshSignatureRequest(orderId: String)
//   private fun canSyncSigning(): Boolean
//   private fun execute(errorRes: Int, flag: Boolean, s: String?, function: (() -> Unit)?, block: suspend () -> Unit)
//     (flag, s and function have default values)
class StudioWorkspaceState(
    val context: Context,
    private val scope: CoroutineScope,
    private val storage: StudioBookStore,
    private val requests: SnapshotStateMap<String, StudioRemoteSignRequest>,
    private val signedDocumentErrors: SnapshotStateMap<String, Int>,
    private val refreshingSignatures: SnapshotStateMap<String, Boolean>
) {
    private suspend fun naryadPdf(orderID: String, markExported: Boolean): File {
        val version = checkNotNull(current)
        val order = version.book.order(orderID) ?: throw StudioWriteException()
        // The signed layout is used only once the client's signature is in the Signed state.
        val signed = version.book.clientAppSignature(order)?.takeIf { version.book.signatureState(order) == StudioSignatureState.Signed }
        val file = if (signed != null) signedPdf(version, order, signed) else renderNaryad(context, storage, order, version)
        // Marking runs only after the PDF has rendered, so a failed render leaves the order
        // unmarked; the store's returned book replaces the current one.
        if (markExported && editable) setCurrent(storage.markExported(order.id))
        return file
    }

    /**
     * This opens any client signature without checking the Signed state, unlike naryadPdf.
     */
    fun openSignedNaryad(order: StudioOrder) = execute(R.string.sw_pdf_error, block = {
        val version = checkNotNull(current)
        val safeOrder = version.book.order(order.id) ?: throw StudioWriteException()
        val signed = version.book.clientAppSignature(safeOrder) ?: throw StudioWriteException()
        setPdf(signedPdf(version, safeOrder, signed))
    })

    @Composable fun signedPdfAvailable(signed: StudioSignature): Boolean {
        val document = studioAttachment(signed.documentFileName)
        val image = studioAttachment(signed.imageFileName)
        return document != null && image != null
    }

    private suspend fun signedPdf(version: StudioBookFile, order: StudioOrder, signed: StudioSignature): File {
        val exchange = signatureRequest(order.id)
        // A missing signed document or ink image fails with StudioSignedPdfMissing instead of
        // falling back to the unsigned layout.
        val files = loadStudioSignedFiles(storage, version, signed, exchange) ?: throw StudioSignedPdfMissing()
        return renderSignedNaryad(context, order, signed, files.pdf, files.ink)
    }

    /**
     * Order IDs are lowercased before every lookup here, so entries in requests,
     * signedDocumentErrors and refreshingSignatures must be keyed by lowercased IDs or they are
     * never found.
     */
    fun signatureRequest(orderId: String): StudioRemoteSignRequest? = requests[orderId.lowercase()]
    /**
     * False whenever signing sync is off or no request exists for the order.
     */
    fun waitingForSignedDocument(order: StudioOrder, book: StudioBook): Boolean = canSyncSigning() &&
        signatureRequest(order.id)?.let { isWaitingForBook(it, book.clientAppSignature(order)) } == true

    fun signedDocumentError(orderId: String): Int? = signedDocumentErrors[orderId.lowercase()]
    fun isRefreshingSignature(orderId: String): Boolean = refreshingSignatures[orderId.lowercase()] == true
    /**
     * Fire-and-forget: the caller does not wait for the refresh or see its failure.
     */
    fun retrySignatureRequest(orderId: String) { scope.launch { refreshSignatureRequest(orderId) } }

}

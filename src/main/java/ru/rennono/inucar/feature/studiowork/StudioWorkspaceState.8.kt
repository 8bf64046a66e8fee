/*
 * Each routine hands its work to execute along with an error string resource. Before rendering,
 * the routine looks the passed order up again by id in the current book, and a missing order
 * throws StudioWriteException. Results leave through setPdf for in-app viewing, through setNotice
 * for short messages, or through the host Context for printing and sharing.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import java.io.File

// This file is an excerpt of the StudioWorkspaceState class. It holds the routines that share a look image,
// open inspection and naryad PDFs, and run the chosen action on a studio document.
// Members used here that are declared in other parts of the class:
//   val current: StudioBookFile?
//   val book: StudioBook?
//   fun setNotice(notice: Int?)
//   fun setPdf(file: File)
//   suspend fun naryadPdf(orderID: String, markExported: Boolean): File
//   fun waitingForSignedDocument(order: StudioOrder, book: StudioBook): Boolean
//   fun execute(errorRes: Int, ..., block: suspend () -> Unit)
internal class StudioWorkspaceState(
    private val context: Context,
    val storage: StudioBookStore,
) {
    fun shareLook(look: StudioLook, source: File, host: Context) = execute(R.string.sw_share_error) {
        // The look file is prepared on the IO dispatcher so the disk work stays off the calling
        // thread.
        val file = withContext(Dispatchers.IO) { lookFile(source) }
        // Only a lower-case "png" extension gives image/png, and any other extension is shared as
        // JPEG.
        val mime = if (file.extension == "png") "image/png" else "image/jpeg"
        // After preparing the file, the look must still exist with the same id and image name;
        // otherwise the prepared file is deleted and no stale image is shared.
        if (book?.looks.orEmpty().none { it.id == look.id && it.imageFileName == look.imageFileName }) {
            file.delete()
            throw StudioWriteException()
        }
        shareStudioFile(host, file, mime)
    }
    fun openInspectionPdf(order: StudioOrder) = execute(R.string.sw_document_render_error) {
        val currentFile = requireNotNull(current)
        val currentOrder = currentFile.book.order(order.id) ?: throw StudioWriteException()
        // A missing inspection falls back to a blank one, so this PDF always renders, unlike
        // openDocument, which shows a missing-act notice instead.
        val inspection = currentFile.book.inspection(currentOrder.id) ?: StudioInspection.blank(currentOrder.id)
        setPdf(renderInspectionPdf(context, storage, currentOrder, currentFile, inspection))
    }
    fun openPdf(order: StudioOrder, markExported: Boolean) = execute(R.string.sw_document_render_error) {
        // markExported is forwarded as given, while openDocument always passes true.
        setPdf(naryadPdf(order.id, markExported))
    }
    fun openRemoteNaryadPreview(order: StudioOrder, proof: StudioNaryadDraftProof) = execute(R.string.sw_document_render_error) {
        val currentFile = requireNotNull(current)
        val currentOrder = currentFile.book.order(order.id) ?: throw StudioWriteException()
        setPdf(
            renderNaryad(
                context = context,
                storage = storage,
                order = currentOrder,
                file = currentFile,
                draftProof = proof,
            )
        )
    }
    /**
     * Each early return leaves after setting a notice, without producing a document.
     */
    fun openDocument(order: StudioOrder, kind: StudioDocumentKind, action: StudioDocumentAction, host: Context) = execute(R.string.sw_document_render_error) {
        val currentFile = requireNotNull(current)
        val currentBook = currentFile.book
        val currentOrder = currentBook.order(order.id) ?: throw StudioWriteException()
        if (kind == StudioDocumentKind.naryad && waitingForSignedDocument(currentOrder, currentBook)) {
            setNotice(R.string.sw_signed_pdf_loading)
            return@execute
        }
        // Counts as ready only when a client app signature exists and the state is Signed.
        val signedDocumentReady = kind == StudioDocumentKind.naryad &&
            currentBook.clientAppSignature(currentOrder) != null &&
            currentBook.signatureState(currentOrder) == StudioSignatureState.Signed
        // A blank company name blocks every inspection document, and it blocks a naryad unless its
        // signed copy is ready.
        if (currentBook.company.name.isBlank() && !signedDocumentReady) {
            setNotice(R.string.sw_fill_company)
            return@execute
        }
        val file = when (kind) {
            StudioDocumentKind.naryad -> naryadPdf(currentOrder.id, true)
            StudioDocumentKind.inspection -> {
                currentBook.inspection(currentOrder.id)
                    ?.let { renderInspectionPdf(context, storage, currentOrder, currentFile, it) }
                    ?: run {
                        setNotice(R.string.sw_document_missing_act)
                        return@execute
                    }
            }
        }
        when (action) {
            StudioDocumentAction.view -> setPdf(file)
            // Print and share failures are caught here and shown as their own notices rather than
            // the render error.
            StudioDocumentAction.print -> if (runCatching { printStudioPdf(host, file) }.isFailure) {
                setNotice(R.string.sw_document_print_error)
            }
            StudioDocumentAction.share -> if (runCatching { sharePdf(host, file) }.isFailure) {
                setNotice(R.string.sw_share_error)
            }
        }
    }
}

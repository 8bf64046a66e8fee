/*
 * Walks a client through reviewing a contract document, drawing and submitting a signature, and
 * storing the signed PDF, publishing each step as a ClientSignStage through state. load either
 * fetches the receipt for an already signed request or fetches the document for page-by-page
 * review. movePage, reviewToEditor and edit then move the review forward, and send submits and
 * passes the result to saveReceipt, which stamps and stores the PDF. Work goes through
 * launchOperation, so a new operation starts only when none is active. Most awaited steps are
 * followed by requireCurrent so that abandoned work stops before it writes state.
 */
package ru.rennono.inucar.feature.account

import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.ClientDocument
import ru.rennono.inucar.data.ClientOrder
import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.ClientSignatureSubmission
import ru.rennono.inucar.data.InvalidClientDocument
import ru.rennono.inucar.data.local.ClientContractStore
import ru.rennono.inucar.feature.studiowork.clientorder.studioSignaturePng
import java.io.IOException
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * checkCurrent is called after awaited steps and may throw to abandon the work. isRemoved is
 * polled around the slower steps, and a true result switches the state to Removed. Both default to
 * no-ops.
 */
class ClientSignatureFlow(private val scope: CoroutineScope, val pdf: ClientContractPdf, private val store: ClientContractStore, private val snapshot: ClientOrder.Snapshot, private val signing: ClientOrder.Signing, private val getDocument: suspend () -> ClientDocument, private val getReceipt: suspend () -> ClientSignatureReceipt, private val submit: suspend (ClientSignatureSubmission) -> ClientSignatureReceipt, private val checkCurrent: () -> Unit = {}, private val isRemoved: suspend () -> Boolean = { false }) {

    val orderNumber get() = snapshot.order.number
    val totalRubles get() = clientSignTotal(snapshot)

    private val currentStage = MutableStateFlow<ClientSignStage>(ClientSignStage.Loading)
    val state = currentStage.asStateFlow()
    private var operation: Job? = null
    // Holds a validated receipt and PNG until the signed PDF is stored, so retrySave can repeat
    // the save; it is cleared on success or removal.
    private var receipt: SavedSignature? = null
    // A built submission that survives a failed send; while it is set, edit refuses changes, so a
    // retry sends the same drawing.
    private var pending: PendingSignature? = null

    fun load() = launchOperation {
        currentStage.value = ClientSignStage.Loading
        try { if (signing.status == "signed") {
            if (removed()) return@launchOperation
            val value = validated(getReceipt())
            if (removed()) return@launchOperation
            // If the store already has a signed file for the request, it is shown as is. Otherwise
            // the receipt's embedded PNG is decoded and the document refetched so saveReceipt can
            // rebuild the signed PDF.
            store.read(signing.requestID)?.let { showSaved(value, it) } ?: run { val png = pngFrom(value); receipt = SavedSignature(getDocument(), value, png); saveReceipt() }
        } else {
            val value = getDocument()
            requireCurrent()
            // Any page-count failure other than cancellation is reported as an invalid document.
            val count = try { pdf.pageCount(value.bytes) } catch (error: CancellationException) { throw error } catch (_: Exception) { throw InvalidClientDocument() }
            requireCurrent()
            currentStage.value = ClientSignStage.Review(value, count)
        }
    } catch (error: CancellationException) { throw error } catch (error: Exception) { requireCurrent(); currentStage.value = ClientSignStage.Failed(signError(error)) }
    }

    // In Review the page moves by exactly one and not while the editor is open, so from page 2
    // only 1 or 3 are accepted; in Done any page in range may be opened.
    fun movePage(page: Int) {
        when (val value = currentStage.value) {
            is ClientSignStage.Review -> if (!value.editor && page in 0 until value.count && kotlin.math.abs(page - value.page) == 1) currentStage.value = value.copy(page = page)
            is ClientSignStage.Done -> if (page in 0 until value.count) currentStage.value = value.copy(page = page)
            else -> Unit
        }
    }

    // The editor opens only from the last page, so the whole document must be paged through first.
    fun reviewToEditor() { val value = currentStage.value as? ClientSignStage.Review ?: return; if (value.page == value.count - 1) currentStage.value = value.copy(editor = true) }

    // Returns true when back is consumed: a sending review swallows it, an open editor or an
    // opened Done page closes, and Saving consumes it unless it failed.
    fun backInside(): Boolean = when (val value = currentStage.value) {
        is ClientSignStage.Review -> value.sending || if (value.editor) { currentStage.value = value.copy(editor = false); true } else false
        is ClientSignStage.Done -> value.page?.let { currentStage.value = value.copy(page = null); true } ?: false
        is ClientSignStage.Saving -> !value.error
        else -> false
    }

    fun edit(transfer: (ClientSignatureDraft) -> ClientSignatureDraft) { val value = currentStage.value as? ClientSignStage.Review ?: return; if (value.editor && !value.sending && pending == null) currentStage.value = value.copy(draft = transfer(value.draft), error = null) }

    // Ignored unless the editor is open on the last page and the draft yields a valid name.
    fun send() { val current = currentStage.value as? ClientSignStage.Review ?: return; if (!current.editor || current.page != current.count - 1) return; val name = current.draft.validName ?: return; launchOperation {
        currentStage.value = current.copy(sending = true, error = null)
        // A stored pending payload is reused as is. On failure, IO errors and status 500 or higher
        // count as uncertain, while a status of 400 is certain and clears pending; an exception
        // that is not an ApiFailure counts as uncertain only if pending was already built.
        try { val stored = pending ?: signaturePng(current.draft.strokes).let { png -> PendingSignature(ClientSignatureSubmission(current.document.sha, name, Base64.getEncoder().encodeToString(png), true), png) }.also { pending = it }; requireCurrent(); val value = validated(submit(stored.payload)); requireCurrent(); receipt = SavedSignature(current.document, value, stored.png); pending = null; saveReceipt() } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // An uncertain outcome keeps the pending submission so a retry resends the same payload
            requireCurrent(); val uncertain = error is IOException || if (error is ApiFailure) error.status >= 500 else pending != null; if (!uncertain) pending = null; currentStage.value = current.copy(sending = false, retryOnly = uncertain, error = if (uncertain) R.string.profil_sign_uncertain else signError(error))
        }
    } }

    fun retrySave() = launchOperation { saveReceipt() }
    fun cancel() { operation?.cancel() }

    private suspend fun saveReceipt() {
        val value = receipt ?: return
        currentStage.value = ClientSignStage.Saving()
        try {
            if (removed()) return
            // The total falls back to the snapshot's value only if it fits in Int, so
            // 3_000_000_000 becomes null.
            val signed = pdf.signedPdf(value.document.bytes, value.png, value.receipt); val facts = pdf.facts(value.document.bytes).let { facts -> facts.copy(totalRubles = facts.totalRubles ?: totalRubles.takeIf { it in 0..Int.MAX_VALUE }?.toInt()) }
            if (removed()) return
            // receipt is cleared only after store.save returns, so a failure leaves it for
            // retrySave.
            requireCurrent(); showSaved(value.receipt, store.save(signing.requestID, snapshot, value.document, value.receipt, signed, facts)); receipt = null
        } catch (error: CancellationException) { throw error }
        catch (_: Exception) { requireCurrent(); currentStage.value = ClientSignStage.Saving(error = true) }
    }

    private suspend fun showSaved(value: ClientSignatureReceipt, bytes: ByteArray) { requireCurrent(); val count = pdf.pageCount(bytes); requireCurrent(); if (!removed()) currentStage.value = ClientSignStage.Done(value, bytes, count) }

    // A true result also drops the unsaved receipt and shows Removed.
    private suspend fun removed(): Boolean = isRemoved().also { requireCurrent(); if (it) { receipt = null; currentStage.value = ClientSignStage.Removed } }
    private suspend fun requireCurrent() { currentCoroutineContext().ensureActive(); checkCurrent() }

    // Requires a PNG of at most 700,000 encoded characters that passes studioSignaturePng; any
    // violation throws, and load reports it as Failed.
    private fun pngFrom(value: ClientSignatureReceipt): ByteArray { val encoded = requireNotNull(value.png); require(encoded.length <= 700_000); return Base64.getDecoder().decode(encoded).also { require(studioSignaturePng(it)) } }
    // signedAt must parse as an ISO-8601 instant, or parsing throws.
    private fun validated(value: ClientSignatureReceipt): ClientSignatureReceipt { Instant.parse(value.signedAt); require(value.signerName.isNotBlank()); return value }
    // While an operation is active, a new request is dropped rather than queued.
    private fun launchOperation(action: suspend () -> Unit) { operation?.takeIf { it.isActive } ?: scope.launch { requireCurrent(); action() }.also { operation = it } }
    private data class SavedSignature(val document: ClientDocument, val receipt: ClientSignatureReceipt, val png: ByteArray)
    private data class PendingSignature(val payload: ClientSignatureSubmission, val png: ByteArray)
}

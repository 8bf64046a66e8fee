/*
 * Shows a signed order's document and lets the user delete that order. The loaded bytes pass
 * through readPaper inside a key block. Only bytes that blobMime reports as "application/pdf"
 * reach PdfPreview; every other outcome shows a state panel. Deletion is split across two steps
 * that share the removing and failed flags. The button opens the dialog, and the dialog's confirm
 * action launches a coroutine that removes the order, then either closes the view or sets the
 * failure flag.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Read-only view over one signed order: the PDF with a share action in its header, and a
 * delete action that asks for confirmation and calls `PapersRepository.removeContract`.
 */
@Composable
fun SignedOrderView(
    order: OrdersRow,
    repository: PapersRepository,
    onClose: () -> Unit,
) {
    ReadablePaperWindow()
    // This scope is cancelled when the view leaves composition, which also cancels any removal
    // still in flight.
    val scope = rememberCoroutineScope()
    // The retry counter re-keys the load; the flags drive the confirm dialog, the in-flight
    // removal and the failure message.
    val frame = LocalFrameScope.current
    var retry by remember { mutableIntStateOf(0) }
    var confirming by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Column(Modifier.weight(1f).fillMaxWidth()) {
            // Keying on the retry counter and the document id discards the previous load and
            // starts a new one whenever either value changes.
            key(retry, order.document) {
                val read = readPaper(repository, order.document)
                // Bytes that arrive but are not a PDF still leave pdf null, so the state panel
                // below handles them as an error.
                val pdf = read.bytes?.takeIf { blobMime(it) == "application/pdf" }
                if (pdf == null) {
                    InUCarState(
                        kind = when {
                            read.loading -> InUCarStateKind.Loading
                            read.bytes != null -> InUCarStateKind.Error
                            else -> InUCarStateKind.Offline
                        },
                        title = stringResource(R.string.papers_orders_signed_wait),
                        action = if (read.loading) {
                            // No retry is offered while a load is still running.
                            null
                        } else {
                            // Incrementing retry changes the key above, which restarts readPaper
                            // from scratch.
                            InUCarStateAction(stringResource(R.string.papers_retry)) { retry++ }
                        },
                    )
                } else {
                    // Language line above the viewer; the viewer header carries the share action.
                    Text(
                        stringResource(R.string.papers_orders_signed_language),
                        style = InUCarType.support,
                        color = InUCarPalette.secondaryText,
                    )
                    PdfPreview(pdf, true, R.string.papers_orders_signed_wait, { retry++ }) {
                        // Missing or blank parts are dropped. For example, studio "North" and
                        // number "17" give "North · 17", and only "17" gives "17".
                        val base = listOfNotNull(order.details.textAt("studioName"), order.details.textAt("number"))
                            .filter(String::isNotBlank).joinToString(" · ")
                        // The predicate is true when there is no frame scope at all, or when the
                        // frame reports itself as current.
                        PaperPdfShareButton(pdf, base) { frame == null || frame.isCurrent() }
                    }
                }
            }
        }

        // While removing is true the button is disabled, so a second confirm dialog, and with it a
        // second removal, cannot start.
        TextButton(
            onClick = { confirming = true },
            enabled = !removing,
        ) { Text(stringResource(R.string.docreview_delete)) }
        if (failed) {
            // Inline failure message; the delete button stays available.
            InUCarState(
                kind = InUCarStateKind.Error,
                title = stringResource(R.string.papers_orders_remove_failed),
            )
        }
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.papers_orders_remove_confirm_title)) },
            text = { Text(stringResource(R.string.papers_orders_remove_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    removing = true
                    failed = false
                    scope.launch {
                        try {
                            repository.removeContract(order)
                            // The view closes only after removeContract returns without throwing.
                            onClose()
                        } catch (e: CancellationException) {
                            // Rethrowing cancellation keeps a cancelled removal from being
                            // reported as a failure.
                            throw e
                        } catch (_: Exception) {
                            // Any other exception keeps the view open and shows the inline
                            // message, so the user can try again.
                            failed = true
                        } finally {
                            // Because this runs on success, failure and cancellation alike, the
                            // delete button is always re-enabled.
                            removing = false
                        }
                    }
                }) { Text(stringResource(R.string.docreview_delete)) }
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.papers_cancel),
                    onClick = { confirming = false },
                    style = InUCarButtonStyle.Text,
                )
            },
        )
    }
}

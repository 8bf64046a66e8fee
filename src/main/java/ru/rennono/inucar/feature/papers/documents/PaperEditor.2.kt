/*
 * Shows the editor for one paper draft and writes user input straight into the mutable fields of
 * `draft`. A pending camera request or a capture under review takes over the screen. Otherwise a
 * scrolling form is built from `draft.type`: warranty or plain order fields when it is null,
 * registration fields, or policy fields for any other type. Save and remove both go through the
 * local `write` helper, which hands a suspend action to `writeDraft` together with `scope`,
 * `haptics` and `onDone`. The alerts and remove dialogs at the end are drawn after the form,
 * outside the Column.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.LocalPaperDocumentScanner

@Composable
fun PaperEditor(
    draft: PaperDraft, repository: PapersRepository,
    pick: (PaperDraft, String, PaperPickerKind) -> Unit,
    systemCamera: (PaperDraft, String, PaperPickerKind) -> Unit,
    scope: CoroutineScope, onDone: () -> Unit
) {
    // Opens a remove confirmation. Which dialog appears depends on the draft: one for a warranty
    // order, another for a road paper with a type. Being local, the flag resets when this call
    // leaves composition.
    var removeDialog by remember { mutableStateOf(false) }
    // The string is resolved during composition because `stringResource` is composable. The save
    // action runs outside composition, so it gets the already resolved text.
    val policyDatabase = stringResource(R.string.papers_policy_database_note)
    // Null when no scanner is provided; the text-scan row above the form is then skipped entirely.
    val scanner = LocalPaperDocumentScanner.current
    val haptics = LocalHapticFeedback.current

    // A pending scan request or a capture under review replaces the whole editor.
    draft.scanRequest?.let { request ->
        PaperCameraScan(
            onCancel = remember(draft) { { draft.scanRequest = null; if (draft.scanPages.isEmpty()) draft.scanning = false } },
            onFallback = remember(draft, systemCamera, request) { { draft.scanRequest = null; systemCamera(draft, request.slot, request.kind) } },
            onCaptured = remember(draft, request) { { scan: ByteArray ->
                draft.scanRequest = null; draft.scanCapture = ScanCapture(request.slot, scan, request.kind == PaperPickerKind.SCAN_PAGE)
            } }
        )
        // Returning here also skips the save-failure and import-error alerts at the end of the
        // function, so they only appear once the scan flow is over.
        return
    }
    // `capture.multiPage` is true only when the request kind was `SCAN_PAGE`. Such a capture
    // appends a page if `canAddScanPage` allows it. A single capture replaces whatever import is
    // held for its slot.
    draft.scanCapture?.let { capture ->
        PaperScanReview(
            capture = capture,
            onCancel = remember(draft) { draft::cancelScanReview },
            onAccept = remember(capture, draft) { { scanned: ByteArray ->
                if (!capture.multiPage) draft.imports[capture.slot] = ImportedPaper.Bytes(scanned)
                else if (canAddScanPage(draft.scanPages, scanned)) draft.scanPages.add(scanned)
                else draft.importError = R.string.papers_scan_limit
                // Runs after every branch of the if-chain, so the review closes even when the page
                // limit rejected the scan. The limit error then shows as an alert once the editor
                // is back.
                draft.scanCapture = null
            } }
        )
        return
    }

    // Each save or remove plays a confirm haptic first, then delegates the actual work to
    // `writeDraft`.
    fun write(action: suspend () -> Unit) {
        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
        writeDraft(scope, draft, haptics, onDone, action)
    }

    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m), horizontalAlignment = Alignment.Start
    ) {
        // Text recognition needs both a scanner and a road type. It is offered but disabled while
        // the draft is busy or any attachment slot is still loading.
        if (scanner != null && draft.type != null) {
            if (scanner.recognitionAvailable) {
                PaperTextScan(draft, scanner, !draft.isBusy && draft.loadingSlot == null)
            } else Text(stringResource(R.string.europrotocol_ocr_unavailable), style = InUCarType.support)
        }
        when (draft.type) {
            // With no road type, a warranty order gets warranty fields and a photo slot. Any other
            // order gets name, date, note and a document attachment.
            null -> if (draft.order?.warranty == true) {
                PaperCard { WarrantyFields(draft) }
                AttachmentControls(draft, "photoFileName", R.string.papers_warranty_photo, PaperAttachmentMode.PHOTO,
                    pick, repository, draft.isBusy, scope)
                Text(stringResource(R.string.papers_storage_summary))
            } else {
                PaperCard {
                    // Input is cut rather than rejected; for example, a 300-character paste keeps
                    // only its first 250 characters.
                    PaperField(R.string.papers_orders_name, draft.title, remember(draft) { { draft.title = it.take(250) } })
                    PaperDateField(R.string.papers_orders_date, draft.date, remember(draft) { { draft.date = it } })
                    PaperField(R.string.papers_note, draft.note, remember(draft) { { draft.note = it } }, multiLine = true)
                }
                AttachmentControls(draft, "attachmentFileName", R.string.papers_attachment, PaperAttachmentMode.DOCUMENT,
                    pick, repository, draft.isBusy, scope)
            }
            RoadType.REGISTRATION -> {
                PaperCard {
                    PaperSection(R.string.papers_registration_full)
                    PaperField(R.string.papers_registration_number, draft.number, remember(draft) { { draft.number = it.take(100) } })
                    // Hiding the issue date field when `dateKnown` is off does not clear
                    // `draft.date` in this code.
                    DateToggle(R.string.papers_registration_issue_known, draft)
                    if (draft.dateKnown) PaperDateField(R.string.papers_registration_issued, draft.date, remember(draft) { { draft.date = it } })
                    Text(stringResource(R.string.papers_registration_explanation))
                }
                // The string key names which attachment slot of the draft a control reads and
                // fills. Front and back sides use separate keys.
                AttachmentControls(draft, "photoFileName", R.string.papers_registration_front,
                    PaperAttachmentMode.SIDE, pick, repository, draft.isBusy, scope)
                AttachmentControls(draft, "backFileName", R.string.papers_registration_back,
                    PaperAttachmentMode.SIDE, pick, repository, draft.isBusy, scope)
                Text(stringResource(R.string.papers_storage_summary))
            }
            else -> {
                PaperCard {
                    PaperSection(R.string.papers_policy_section)
                    PaperField(R.string.papers_policy_series, draft.series, remember(draft) { { draft.series = it.take(100) } })
                    PaperField(R.string.papers_policy_number, draft.number, remember(draft) { { draft.number = it.take(100) } }, imeLast = true)
                    PaperField(R.string.papers_policy_insurer, draft.insurer, remember(draft) { { draft.insurer = it.take(200) } })
                    // The preview appears only once the number yields at least one digit. The
                    // groups from `numberGroups` are joined with single spaces.
                    val digits = policyDigits(draft.number)
                    if (digits.isNotEmpty()) Text(stringResource(R.string.papers_policy_preview, numberGroups(digits).joinToString(" ")))
                }
                PaperCard {
                    PaperSection(R.string.papers_policy_term)
                    DateToggle(R.string.papers_policy_end_known, draft)
                    if (draft.dateKnown) PaperDateField(R.string.papers_policy_end, draft.date, remember(draft) { { draft.date = it } })
                    else Text(stringResource(R.string.papers_policy_unknown_form))
                    Text(stringResource(R.string.papers_policy_term_explanation))
                }
                AttachmentControls(draft, "photoFileName", R.string.papers_photo, PaperAttachmentMode.PHOTO,
                    pick, repository, draft.isBusy, scope)
                AttachmentControls(draft, "attachmentFileName", R.string.papers_attachment, PaperAttachmentMode.FILE,
                    pick, repository, draft.isBusy, scope)
                Text(stringResource(R.string.papers_storage_summary))
                PaperCard {
                    PaperSection(R.string.papers_note)
                    PaperField(R.string.papers_policy_note, draft.note, remember(draft) { { draft.note = it.take(500) } }, multiLine = true)
                }
            }
        }
        // Staying visible while busy keeps the button on screen during a save, where it is shown
        // disabled. It is also disabled while a slot loads or a scan is in progress.
        if (draft.hasContent || draft.isBusy) {
            InUCarButton(stringResource(R.string.papers_save), { write(SaveDraftAction(draft, repository, policyDatabase)) },
                enabled = !draft.isBusy && draft.loadingSlot == null && !draft.scanning)
        }
        if (draft.road != null || draft.order?.warranty == true) {
            // The label follows the same type split as the form: null means warranty,
            // `REGISTRATION` means registration, and everything else is treated as a policy.
            val remove = when (draft.type) {
                null -> R.string.papers_warranty_remove; RoadType.REGISTRATION -> R.string.papers_registration_remove
                else -> R.string.papers_policy_remove
            }
            // Unlike Save, this button's enabled state does not check `draft.scanning`.
            InUCarButton(stringResource(remove), { removeDialog = true }, style = InUCarButtonStyle.Text,
                enabled = !draft.isBusy && draft.loadingSlot == null)
        }
    }
    // Dismissing clears `saveFailed`, and the alert disappears on the next recomposition.
    if (draft.saveFailed) PaperAlert(R.string.papers_save_failed, R.string.papers_save_failed_help,
        { draft.saveFailed = false })
    // `importError` holds a string resource id, shown as the alert message until it is dismissed.
    draft.importError?.let { PaperAlert(R.string.papers_import_failed, it, remember(draft) { { draft.importError = null } }) }
    // This dialog applies to warranty orders; the next one applies to road papers that have a
    // type.
    if (removeDialog && draft.order?.warranty == true) AlertDialog(
        onDismissRequest = { removeDialog = false },
        confirmButton = { InUCarButton(stringResource(R.string.papers_remove), {
            // The flag is cleared before `write`, so the dialog closes as soon as the removal
            // starts.
            removeDialog = false; write(RemovePaperAction(repository, draft))
        }, style = InUCarButtonStyle.Text) },
        dismissButton = { InUCarButton(stringResource(R.string.papers_keep), { removeDialog = false },
            style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(R.string.papers_warranty_remove_title)) },
        text = { Text(stringResource(R.string.papers_warranty_remove_description)) }
    )
    if (removeDialog && draft.road != null && draft.type != null) AlertDialog(
        onDismissRequest = { removeDialog = false },
        confirmButton = { InUCarButton(stringResource(R.string.papers_remove), {
            removeDialog = false; write(RemovePaperAction(repository, draft))
        }, style = InUCarButtonStyle.Text) },
        dismissButton = { InUCarButton(stringResource(R.string.papers_keep), { removeDialog = false },
            style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(if (draft.type == RoadType.REGISTRATION) {
            // Only the title depends on the type; both types share the policy removal description.
            R.string.papers_registration_remove_title
        } else R.string.papers_policy_remove_title)) },
        text = { Text(stringResource(R.string.papers_policy_remove_description)) }
    )
}

/*
 * Builds the attachment editor for one slot of a paper draft. It shows a preview and buttons that
 * ask the caller's pick callback for gallery, camera, scan or file input, or that mark the slot
 * removed. The draft is shared mutable state. Its loadingSlot and the saving flag disable every
 * button, and its scanning flag switches a document slot into multi-page scan controls. Finishing
 * a scan sets loadingSlot, then a coroutine in the given scope turns the pages into the slot's
 * imported bytes and clears loadingSlot whatever the outcome.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

/**
 * The mode decides which buttons appear: FILE hides gallery and camera, PHOTO hides the file
 * button, and remove shows only while the slot has a file.
 */
@Composable
internal fun AttachmentControls(
    draft: PaperDraft, slot: String, label: Int, mode: PaperAttachmentMode, pick: (PaperDraft, String, PaperPickerKind) -> Unit, repository: PapersRepository, saving: Boolean, scope: CoroutineScope
) {
    // Actions stay disabled while any slot is loading or the paper is being saved
    val enabled = draft.loadingSlot == null && !saving
    val scanMode = mode == PaperAttachmentMode.DOCUMENT
    PaperCard {
        if (scanMode && draft.scanning) {
            PaperSection(label); PaperScanControls(draft, slot, enabled, pick, scope)
        } else {
            if (draft.hasFile(slot)) {
                // When the slot's import is not raw bytes, content is null and the stored file is
                // passed to the preview to be read instead.
                val imported = draft.imports[slot] as? ImportedPaper.Bytes
                val content = imported?.content
                AttachmentEditorPreview(label, content, if (content == null) draft.file(slot) else null, repository)
            } else PaperSection(label)
            if (mode != PaperAttachmentMode.FILE) {
                val capture=stringResource(R.string.papers_choose_photo); InUCarButton(capture, { pick(draft,slot,PaperPickerKind.GALLERY) }, style=InUCarButtonStyle.Text,enabled=enabled)
                val context=LocalContext.current
                // The camera check is remembered per context, so the package manager is not
                // queried again on each recomposition.
                if (remember(context) { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }) {
                    val scan=stringResource(R.string.papers_take_photo); InUCarButton(scan,{ attachmentPickAction(scanMode,draft,pick,slot,mode) },style=InUCarButtonStyle.Text,enabled=enabled)
                }
            }
            // The replace wording is used only in FILE mode with a file present; every other case
            // reads as add.
            if (mode != PaperAttachmentMode.PHOTO) { val file=stringResource(if(mode==PaperAttachmentMode.FILE&&draft.hasFile(slot))R.string.papers_replace_file else R.string.papers_add_file); InUCarButton(file,{ pick(draft,slot,PaperPickerKind.FILE) },style=InUCarButtonStyle.Text,enabled=enabled) }
            // Removal is recorded as an import marker in the draft, and nothing is deleted here.
            if (draft.hasFile(slot)) { val remove=stringResource(if(mode==PaperAttachmentMode.PHOTO)R.string.papers_remove_photo else R.string.papers_remove_file); InUCarButton(remove,{ draft.imports[slot]=ImportedPaper.Removed },style=InUCarButtonStyle.Text,enabled=enabled) }
            // The spinner shows only under the slot that is loading, while the buttons of every
            // slot are disabled.
            if (draft.loadingSlot == slot) InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_opening_file))
        }
    }
}

// Document slots start a multi-page scan, side slots scan a single side, others take a plain photo
private fun attachmentPickAction(scanMode: Boolean, draft: PaperDraft, pick: (PaperDraft, String, PaperPickerKind) -> Unit, slot: String, mode: PaperAttachmentMode) {
    // Scanning is set before pick, so in document mode this slot shows scan controls from its next
    // recomposition, whatever the picker returns.
    if (scanMode) draft.scanning = true
    val kind = when (mode) { PaperAttachmentMode.DOCUMENT -> PaperPickerKind.SCAN_PAGE; PaperAttachmentMode.SIDE -> PaperPickerKind.SCAN_SIDE; else -> PaperPickerKind.CAMERA }
    pick(draft, slot, kind)
}

@Composable
private fun PaperScanControls(draft: PaperDraft, slot: String, enabled: Boolean, pick: (PaperDraft, String, PaperPickerKind) -> Unit, scope: CoroutineScope) {
    // The application context is handed to the save coroutine, which can keep running after this
    // composable leaves.
    val context=LocalContext.current.applicationContext; val count=draft.scanPages.size; if(count>0)Text(stringResource(R.string.papers_scan_pages,count))
    if(!enabled) InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_opening_file))
    // A scan holds at most 20 pages, so with 20 captured the next-page button is disabled. Before
    // the first page it reads as take photo.
    val next=stringResource(if(count==0)R.string.papers_take_photo else R.string.papers_scan_next); InUCarButton(next,{pick(draft,slot,PaperPickerKind.SCAN_PAGE)},enabled=enabled&&count<20,style=InUCarButtonStyle.Text)
    val done=stringResource(R.string.papers_done); InUCarButton(done,{finishScanning(draft,slot,scope,context)},enabled=enabled&&count>0,style=InUCarButtonStyle.Text)
    // Cancel drops every captured page and leaves scan mode without touching the slot's existing
    // file.
    val cancel=stringResource(R.string.papers_cancel); InUCarButton(cancel,{draft.scanPages.clear();draft.scanning=false},enabled=enabled,style=InUCarButtonStyle.Text)
}

/**
 * loadingSlot is set before the launch, so every control is disabled at once and Done cannot start
 * a second save.
 */
private fun finishScanning(draft: PaperDraft, slot: String, scope: CoroutineScope, context: Context) { draft.loadingSlot=slot; scope.launch { saveScannedPages(context, draft, slot) } }

// The captured pages become the slot's file (one image, or a PDF of all pages); a failure keeps
// the pages so Done can be tried again.
private suspend fun saveScannedPages(context: Context, draft: PaperDraft, slot: String) {
    try {
        // The pages are copied with toList, so the list given to finishPaperScan is not the one
        // cleared below.
        draft.imports[slot] = ImportedPaper.Bytes(finishPaperScan(context, draft.scanPages.toList()))
        draft.scanPages.clear()
        draft.scanning = false
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled instead of being
        // reported as an import error.
        throw cancelled
    } catch (_: Exception) {
        draft.importError = R.string.papers_try_camera
    } finally {
        // This runs on success, failure and cancellation, so the controls are enabled again in
        // every case.
        draft.loadingSlot = null
    }
}

// The slot's picture: freshly imported bytes, else the stored file.
@Composable
private fun AttachmentEditorPreview(label: Int, content: ByteArray?, stored: PaperAttachment?, repository: PapersRepository) {
    PaperSection(label)
    val read = readPaper(repository, stored)
    // The spinner shows only while no fresh bytes exist and the stored file is still being read.
    PaperPreview(
        bytes = content ?: read.bytes,
        tapToView = true,
        modifier = Modifier.fillMaxWidth().height(InUCarLayout.entryMinimumWidth),
        loading = content == null && read.loading,
    )
}

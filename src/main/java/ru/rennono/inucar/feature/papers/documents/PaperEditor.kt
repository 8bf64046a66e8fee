/*
 * Sets up a composable with three activity-result launchers: the photo picker, the camera and the
 * document opener. It returns a callback that starts one pick for a draft slot. The callback
 * stores a pending request in the shared picker and marks the slot as loading. Every launcher
 * result goes to paperPickerLaunchReceive, which clears the request, imports the bytes on the
 * picker's scope and stores them as a scan capture or as the slot's import. Failures set a string
 * resource as the draft's import error.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

fun PaperPickerKind.isScan(): Boolean = this == PaperPickerKind.SCAN_PAGE || this == PaperPickerKind.SCAN_SIDE

/**
 * Every camera-backed kind, scans included, shares the camera error message.
 */
private val PaperPickerKind.usesCamera: Boolean
    get() = this == PaperPickerKind.CAMERA || isScan()

@Composable
fun paperPickerLaunch(picker: PaperPicker): (PaperDraft, String, PaperPickerKind) -> Unit {
    val appContext = LocalContext.current.applicationContext
    LaunchedEffect(appContext) { withContext(Dispatchers.IO) { cleanUpPaperPickerLaunch(appContext) } }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        paperPickerLaunchReceive(picker, appContext, uri)
    }
    val camera = rememberLauncherForActivityResult(TakePaperPicture()) { saved ->
        val capture = picker.capture
        // The capture is taken out of the picker before receiving, and paperPickerLaunchReceive
        // closes it whether or not the picture was saved.
        picker.capture = null
        // When the camera reports nothing saved, a null uri is passed, so nothing is imported but
        // the state is still reset.
        paperPickerLaunchReceive(picker, appContext, capture?.uri.takeIf { saved }, capture)
    }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        paperPickerLaunchReceive(picker, appContext, uri)
    }
    return { draft, slot, kind ->
        if (picker.request == null && draft.loadingSlot == null) {
            picker.request = PaperPicker.Request(draft, slot, kind)
            draft.loadingSlot = slot
            draft.importError = null
            try {
                when (kind) {
                    PaperPickerKind.GALLERY -> gallery.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                    PaperPickerKind.CAMERA,
                    PaperPickerKind.SCAN_SIDE,
                    PaperPickerKind.SCAN_PAGE -> {
                        val capture = PaperCapture.create(appContext)
                        picker.capture = capture
                        camera.launch(capture.uri)
                    }
                    PaperPickerKind.FILE -> file.launch(arrayOf("application/pdf", "image/*"))
                }
            } catch (_: Exception) {
                picker.capture?.close()
                picker.capture = null
                picker.request = null
                draft.loadingSlot = null
                // A page scan that could not start with no pages yet leaves scanning mode.
                if (kind == PaperPickerKind.SCAN_PAGE && draft.scanPages.isEmpty()) draft.scanning = false
                draft.importError = if (kind.usesCamera) R.string.papers_try_camera else R.string.papers_try_file
            }
        }
    }
}

private suspend fun cleanUpPaperPickerLaunch(appContext: Context) {
}

private fun paperPickerLaunchReceive(picker: PaperPicker, appContext: Context, uri: Uri?, capture: PaperCapture? = null) {
    // The request is read and cleared in one step; with no request pending, the result is dropped
    // and only the capture is closed.
    val request = picker.request.also { picker.request = null } ?: run {
        capture?.close()
        return
    }
    // UNDISPATCHED runs the body at once on the calling thread until its first suspension.
    picker.scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            if (uri != null) {
                // The flag is true only for FILE picks.
                val bytes = importPaper(appContext, uri, request.kind == PaperPickerKind.FILE)
                if (request.kind.isScan()) {
                    request.draft.scanCapture = ScanCapture(
                        request.slot,
                        bytes,
                        request.kind == PaperPickerKind.SCAN_PAGE,
                    )
                } else {
                    request.draft.imports[request.slot] = ImportedPaper.Bytes(bytes)
                }
            } else if (request.kind == PaperPickerKind.SCAN_PAGE && request.draft.scanPages.isEmpty()) {
                request.draft.scanning = false
            }
        } catch (currentCoroutine: CancellationException) {
            throw currentCoroutine
        } catch (_: Exception) {
            request.draft.importError = if (request.kind.usesCamera) R.string.papers_try_camera else R.string.papers_try_file
        } finally {
            capture?.close()
            request.draft.loadingSlot = null
        }
    }
}

/*
 * Drives the bottom sheet for one damage mark during a studio inspection: closing it with a note
 * save, intercepting swipe-to-hide, staging gallery or camera photos, and drawing the sheet with
 * its two delete confirmations. The functions share MutableState flags owned by the caller:
 * reading, cameraRequested, readError, pendingCapturePath, selectedPhotoId and
 * deleteMarkConfirmation. While reading or cameraRequested is true, the close helper refuses to
 * close. Before every inspection change the workspace's busy and editable flags are checked, and
 * they are checked again after each asynchronous step.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.WiringScope

// Saves an edited note before closing; closing is ignored while the workspace is busy,
// a photo is being read or the camera permission is pending.
private fun studioDamageCommitAndClose(
    workspace: StudioWorkspaceState,
    mark: StudioDamageMark,
    onDone: () -> Unit,
    orderId: String,
    reading: MutableState<Boolean>,
    cameraRequested: MutableState<Boolean>,
    note: MutableState<String?>,
    readError: MutableState<Boolean>,
    feedback: HapticFeedback,
) {
    if (workspace.busy || reading.value || cameraRequested.value) return
    val editedNote = note.value
    // A null note means the text was never touched, and a note equal to mark.note is not saved.
    // For example, with mark.note "scratch" and note "scratch", the sheet just closes.
    if (workspace.editable && editedNote != null && editedNote != mark.note) {
        readError.value = false
        // The haptic feedback and onDone sit only in the last lambda passed to editInspection, so
        // the sheet closes through that callback rather than right after the call.
        workspace.editInspection(
            orderId,
            ru.rennono.inucar.R.string.volna4_inspection_save_error,
            { refreshed -> refreshed.withMarkNote(mark.id, editedNote) },
            {
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                onDone()
            },
        )
    } else {
        onDone()
    }
}

// The sheet never hides itself on a swipe; the close request runs instead.
private fun studioDamageSheetConfirm(
    scope: CoroutineScope,
    closeRequest: State<() -> Unit>,
    target: SheetValue,
): Boolean {
    // Returning false vetoes the Hidden transition. The close request is launched in the scope, so
    // it runs outside the confirm callback, and reading it from State picks up the latest lambda.
    if (target == SheetValue.Hidden) {
        scope.launch { closeRequest.value() }
        return false
    }
    return true
}

/**
 * Copies the picked image through studioStageCarPhoto and attaches it to the mark. If the
 * workspace became busy or read-only meanwhile, it discards the staged file and flags an error
 * instead. capture is the camera's temporary file.
 */
private fun studioDamageStage(
    workspace: StudioWorkspaceState,
    scope: CoroutineScope,
    reading: MutableState<Boolean>,
    readError: MutableState<Boolean>,
    context: Context,
    orderId: String,
    mark: StudioDamageMark,
    uri: Uri,
    capture: File? = null,
) {
    // reading is set before launching, so the close guard stays blocked until the finally block
    // clears it.
    reading.value = true
    readError.value = false
    workspace.dismissNotice()
    scope.launch {
        try {
            val staged = studioStageCarPhoto(context, uri, 72)
            // This is checked again after staging because the workspace state may have changed
            // while the photo was being read.
            if (!workspace.busy && workspace.editable) {
                workspace.addInspectionPhoto(orderId, mark.id, staged)
            } else {
                staged.delete()
                readError.value = true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            readError.value = true
        } finally {
            // The camera file is removed and reading is reset on success, failure and cancellation
            // alike.
            capture?.delete()
            reading.value = false
        }
    }
}

/**
 * FileProvider.getUriForFile throws if the file lies outside the provider's configured paths;
 * studioDamageOpenCamera catches that.
 */
private fun studioDamageCaptureUri(context: Context, capture: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.studiofiles", capture)

// Without wiring the permission is treated as granted.
private fun studioDamageOpenCamera(
    wiring: WiringScope?,
    cameraRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    workspace: StudioWorkspaceState,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCapturePath: MutableState<String?>,
    readError: MutableState<Boolean>,
) {
    // cameraRequested stays true until the permission callback runs, which keeps the sheet from
    // closing meanwhile.
    cameraRequested.value = true
    val onPermission: (Boolean) -> Unit = { granted ->
        cameraRequested.value = false
        if (granted && scope.isActive && !workspace.busy && workspace.editable) {
            try {
                val capture = studioCarCaptureFile(context)
                // The path is recorded before launching so that the catch below can delete the
                // file if building the URI or launching fails.
                pendingCapturePath.value = capture.path
                cameraLauncher.launch(studioDamageCaptureUri(context, capture))
            } catch (e: Exception) {
                pendingCapturePath.value?.let { File(it).delete() }
                pendingCapturePath.value = null
                readError.value = true
            }
        }
    }
    // Without wiring, onPermission runs synchronously with granted set to true.
    if (wiring == null) {
        onPermission(true)
        return
    }
    wiring.permissions.camera(onPermission)
}

/**
 * Draws the sheet body on the warm canvas, then overlays the mark-delete dialog when its flag is
 * set, or the photo-delete dialog when selectedPhotoId matches one of the mark's photos.
 */
@Composable
private fun ColumnScope.studioDamageSheetContent(
    number: Int,
    canEdit: Boolean,
    deleteMarkConfirmation: MutableState<Boolean>,
    saveFlag: MutableState<Boolean>,
    workspace: StudioWorkspaceState,
    orderId: String,
    mark: StudioDamageMark,
    feedback: HapticFeedback,
    onDone: () -> Unit,
    markNumber: Int?,
    busy: Boolean,
    photosAvailable: Boolean,
    note: MutableState<String?>,
    photoPlaced: Boolean,
    manageStagedPhotos: Boolean,
    readError: MutableState<Boolean>,
    selectedPhotoId: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    reading: MutableState<Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<*, *>,
    wiring: WiringScope?,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCapturePath: MutableState<String?>,
    cameraRequested: MutableState<Boolean>,
) {
    InUCarWarmCanvas(Modifier.fillMaxWidth()) {
        studioDamageSheetBody(
            markNumber, busy, photosAvailable, mark, note, canEdit, workspace, photoPlaced,
            manageStagedPhotos, readError, selectedPhotoId, scope, context, reading, galleryLauncher,
            saveFlag, wiring, cameraLauncher, number, feedback, orderId, pendingCapturePath,
            deleteMarkConfirmation, onDone, cameraRequested,
        )
    }
    if (deleteMarkConfirmation.value) {
        StudioDamageDeleteConfirmation(
            title = stringResource(ru.rennono.inucar.R.string.sw_act_delete_mark_title, number),
            canEdit = canEdit,
            onDismiss = remember(deleteMarkConfirmation) {
                { deleteMarkConfirmation.value = false }
            },
            onConfirm = remember(deleteMarkConfirmation, saveFlag, workspace, orderId, mark, feedback, onDone) {
                { confirmMarkDelete(workspace, orderId, deleteMarkConfirmation, saveFlag, mark, feedback, onDone) }
            },
        )
    }
    // If the selected id no longer matches any photo, for example after the photo is deleted, no
    // dialog shows, even though selectedPhotoId keeps its value.
    val photo = mark.photos.firstOrNull { it.id == selectedPhotoId.value }
    if (photo != null) {
        StudioDamageDeleteConfirmation(
            title = stringResource(ru.rennono.inucar.R.string.sw_act_photo_delete_title),
            canEdit = canEdit,
            onDismiss = remember(selectedPhotoId) {
                { selectedPhotoId.value = null }
            },
            onConfirm = remember(selectedPhotoId, saveFlag, workspace, orderId, mark, photo, feedback) {
                { confirmPhotoDelete(workspace, orderId, selectedPhotoId, saveFlag, mark, photo, feedback) }
            },
        )
    }
}

/*
 * Wraps the vehicle edit screen's Compose state holders in small read and write helpers, and
 * drives photo import and dismissal. A finished camera capture looks up the pending file name in
 * the cache's garage-camera folder, turns it into a content URI and hands it to editPhoto.
 * editPhoto imports the photo on a coroutine into the records' blob store. busy and importing are
 * raised before that coroutine starts and cleared in its finally block. handleDismiss and
 * invokeWithPhotoState read busy to block or change their behaviour while an import runs.
 */
package ru.rennono.inucar.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords

internal fun readFields(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value

private fun writeFields(state: MutableState<ArrayList<String>>, fields: ArrayList<String>) { state.value = fields }

internal fun readPhotoSha(state: MutableState<String?>): String? = state.value

internal fun readPhotoEdited(state: MutableState<Boolean>): Boolean = state.value

private fun writePhotoEdited(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPhotoName(state: MutableState<String?>): String? = state.value

private fun writePhotoName(state: MutableState<String?>, name: String?) { state.value = name }

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<Int?>): Int? = state.value

private fun readConfirmDelete(state: MutableState<Boolean>): Boolean = state.value

internal fun writeConfirmDelete(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readImporting(state: MutableState<Boolean>): Boolean = state.value

private fun writeImporting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun editPhoto(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    error: MutableState<Int?>,
    context: Context,
    records: LocalRecords,
    photoSha: MutableState<String?>,
    photoEdited: MutableState<Boolean>,
    uri: Uri,
    cameraFile: File? = null
) {
    // The flags are set before the launch so the UI shows busy at once, and clearing error drops
    // any earlier retry message.
    busy.value = true
    importing.value = true
    error.value = null
    scope.launch {
        try {
            // The value importGaragePhoto returns becomes the new photo reference, and photoEdited
            // records that an import succeeded.
            val importedPhoto = importGaragePhoto(context.contentResolver, uri, records.blobs)
            photoSha.value = importedPhoto
            photoEdited.value = true
        } catch (exception: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled rather than showing the
            // retry message; the finally block still runs.
            if (exception is CancellationException) throw exception
            // error holds a string resource id, not text.
            error.value = R.string.garage_photo_retry
        } finally {
            // The temporary camera file is no longer needed once the import has finished or failed.
            cameraFile?.delete()
            // This runs on success, failure and cancellation, so busy and importing are reset
            // after every import attempt.
            importing.value = false
            busy.value = false
        }
    }
}

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setField(state: MutableState<ArrayList<String>>, field: VehicleField, value: String) {
    // Copying gives the state a new list instance and leaves the previous list unchanged. The list
    // needs at least one entry per VehicleField, or the indexed write throws; for example, a field
    // with ordinal 2 replaces the third entry.
    val fields = ArrayList(readFields(state))
    fields[field.ordinal] = value
    writeFields(state, fields)
}

// Ignored while busy; with unsaved changes the flag in confirm is raised instead of leaving directly.
private fun handleDismiss(
    changed: Boolean,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    confirm: MutableState<Boolean>
) {
    if (!readBusy(busy)) {
        if (changed) {
            writeSaving(confirm, true)
        } else {
            dismiss()
        }
    }
}

private fun finishPhotoCapture(
    context: Context,
    photoName: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    error: MutableState<Int?>,
    records: LocalRecords,
    photoSha: MutableState<String?>,
    photoEdited: MutableState<Boolean>,
    captured: Boolean
) {
    var file: File?
    val pendingName = readPhotoName(photoName)
    // Without a pending name there is no file, so nothing is imported or deleted.
    file = if (pendingName != null) File(File(context.cacheDir, "garage-camera"), pendingName) else null
    // The pending name is cleared first, so a repeated callback cannot pick up the same file
    // again.
    writePhotoName(photoName, null)
    // When captured is false or no name was pending, any leftover camera file is deleted below.
    if (captured && file != null) {
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // garage-camera cache folder; otherwise it throws.
        val uriForFile = FileProvider.getUriForFile(context, "${context.packageName}.garage.photos", file)
        editPhoto(
            scope = scope,
            busy = busy,
            importing = importing,
            error = error,
            context = context,
            records = records,
            photoSha = photoSha,
            photoEdited = photoEdited,
            uri = uriForFile,
            cameraFile = file
        )
        // Returning here leaves deletion of the file to editPhoto's finally block, which runs
        // after the import.
        return
    }
    file?.delete()
}

/**
 * When not busy the value passes through unchanged, so false stays false; for example, false while
 * busy becomes true.
 */
private fun invokeWithPhotoState(action: (Boolean) -> Unit, value: Boolean, busy: MutableState<Boolean>) {
    // While busy, action always receives true.
    action(value || readBusy(busy))
}

/*
 * Saves the current snapshot: it encodes a JPEG on the IO dispatcher, then either opens a
 * create-document picker or exports the image directly. On the picker path the image is parked in
 * pending and the status flags are not touched here. On the direct path labSaveFinish records
 * success. Exceptions from encoding or export are not caught and reach the caller.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LabSaveFrameFlow(
    private val createDocument: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val snapshot: android.graphics.Bitmap,
    private val context: Context,
    private val haptics: HapticFeedback,
    private val pending: MutableState<ExportImage?>,
    private val saving: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val error: MutableState<Int?>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val image = withContext(Dispatchers.IO) {
            LabSaveFrameImage(snapshot = snapshot).invoke()
        }
        // Before Android 10 the image is kept pending and saved through the document picker
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // pending holds the image while the picker is open. saving, saved and error keep their
            // current values on this path.
            pending.value = image
            createDocument.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(image.mime)
                    .putExtra(Intent.EXTRA_TITLE, image.name)
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            )
            return
        }
        withContext(Dispatchers.IO) {
            LabSaveFrameExport(
                context = context,
                image = image
            ).invoke()
        }
        // This line runs only if export returned normally, so success is always true here. pending
        // is passed as saveImage.
        labSaveFinish(
            haptics = haptics,
            saveImage = pending,
            isSaving = saving,
            isSaved = saved,
            errorRes = error,
            success = true
        )
    }
}

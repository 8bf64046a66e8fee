/*
 * Starts saving the current frame: it builds an export payload from the snapshot, keeps it in
 * pending and opens the system create-document picker for a JPEG with a suggested file name. Only
 * a failed outcome from loadForTryOn is finished here, through labSaveFrameFinish.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Сбой подготовки снимка завершает сохранение с ошибкой. */
internal suspend fun labSaveFrameSave(
    createDocument: ManagedActivityResultLauncher<Intent, ActivityResult>,
    snapshot: Bitmap?,
    context: Context,
    haptics: HapticFeedback,
    pending: MutableState<ExportImage?>,
    saving: MutableState<Boolean?>,
    saved: MutableState<Boolean?>,
    error: MutableState<Int?>,
) {
    val result = loadForTryOn {
        // A null payload ends the block early, with no haptic tick, no pending payload and no
        // picker.
        val payload = labSaveFrameResult(snapshot, context) ?: return@loadForTryOn
        haptics.performHapticFeedback(HapticFeedbackType.ConfirmTick)
        // Set before launch, so the payload is already in place when the picker returns.
        pending.value = payload
        createDocument.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_TITLE, labSaveFrameFileName(payload.source))
        })
    }
    if (result.isFailure) {
        labSaveFrameFinish(haptics, pending, saving, saved, error, false)
    }
}

/*
 * Runs the save-frame flow of the live try-on preview as top-level functions over Compose state
 * holders, plus small helpers that read or write one state value each. A click takes the current
 * frame, marks saving and launches LabSaveFrameFlow. When the document picker returns,
 * createDocumentResult either launches labSaveFrameCreateDocument with the pending ExportImage or
 * resets the pending image and saving flag. labSaveFinish ends a save by clearing that same shared
 * state. The callers share saveImage, isSaving, isSaved and errorRes, so a new save can only start
 * cleanly after the previous one has reset them.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R

private fun setSavingFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSavedFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setSavedFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readErrorRes(state: androidx.compose.runtime.MutableState<Int?>): Int? = state.value

// Ends a save attempt: clears the pending image and the saving flag, records the outcome,
// gives haptic feedback and shows an error message on failure.
internal fun labSaveFinish(
    haptics: HapticFeedback,
    saveImage: androidx.compose.runtime.MutableState<ExportImage?>,
    isSaving: androidx.compose.runtime.MutableState<Boolean>,
    isSaved: androidx.compose.runtime.MutableState<Boolean>,
    errorRes: androidx.compose.runtime.MutableState<Int?>,
    success: Boolean,
) {
    setExportImage(saveImage, null)
    setSavingFlag(isSaving, false)
    setSavedFlag(isSaved, success)
    haptics.performHapticFeedback(if (success) HapticFeedbackType.Confirm else HapticFeedbackType.Reject)
    if (!success) {
        // errorRes is written only on failure, so on success it keeps whatever value it already
        // had.
        setErrorRes(errorRes, R.string.volna3_lab_live_photo_save_failed)
    }
}

// Handles the document picker result: writes the pending image to the chosen document,
// or drops the pending save when the picker was cancelled.
private fun createDocumentResult(
    scope: CoroutineScope,
    saveImage: androidx.compose.runtime.MutableState<ExportImage?>,
    isSaving: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    haptics: HapticFeedback,
    isSaved: androidx.compose.runtime.MutableState<Boolean>,
    errorRes: androidx.compose.runtime.MutableState<Int?>,
    result: ActivityResult,
) {
    // The URI stays null unless the picker returned RESULT_OK with an intent, so a cancelled
    // picker goes to the else branch even if the intent carries data.
    val uri = result.data?.data.takeIf { result.data != null && result.resultCode == Activity.RESULT_OK }
    // The pending image is read here, before launching, so the coroutine works with the image that
    // was pending at the time of the result.
    val exportFrame = labSaveFrameImage(saveImage)
    // Both values are needed: a valid URI with no pending image is handled like a cancellation.
    if (uri != null && exportFrame != null) {
        scope.launch {
            labSaveFrameCreateDocument(context, uri, exportFrame, haptics, saveImage, isSaving, isSaved, errorRes)
        }
    } else {
        // This only resets state: isSaved and errorRes are left alone, so a cancellation shows no
        // error and gives no haptic feedback.
        setExportImage(saveImage, null)
        setSavingFlag(isSaving, false)
    }
}

private fun saveFrameClick(
    currentFrame: () -> Bitmap?,
    scope: CoroutineScope,
    errorRes: androidx.compose.runtime.MutableState<Int?>,
    isSaving: androidx.compose.runtime.MutableState<Boolean>,
    isSaved: androidx.compose.runtime.MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    haptics: HapticFeedback,
    saveImage: androidx.compose.runtime.MutableState<ExportImage?>,
) {
    // The frame is read once, and that bitmap is the one the save flow uses, even if newer frames
    // arrive later.
    val frame = currentFrame()
    // Returns before isSaving is touched, so a missing frame never leaves the saving flag set.
    if (frame == null) {
        setErrorRes(errorRes, R.string.volna3_lab_frame_not_ready)
        return
    }
    // Both flags are set before the coroutine starts, so the UI shows saving at once and any
    // earlier saved mark is cleared.
    setSavingFlag(isSaving, true)
    setSavedFlag(isSaved, false)
    scope.launch {
        // The flow object is built and invoked straight away inside the coroutine, and gets the
        // same state holders that labSaveFinish later resets.
        LabSaveFrameFlow(launcher, frame, context, haptics, saveImage, isSaving, isSaved, errorRes)()
    }
}

private fun setStringValue(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setCameraSession(state: MutableState<LiveCameraSession>, session: LiveCameraSession) {
    state.value = session
}

private fun readPhotoFrameResult(state: State<Result<LabPhotoFrame>?>): Result<LabPhotoFrame>? =
    state.value

private fun readBitmapResult(state: State<Result<Bitmap>?>): Result<Bitmap>? = state.value

internal fun readFilm(state: State<Film?>): Film? = state.value

internal fun readPhase(state: State<LiveCameraPhase?>): LiveCameraPhase? = state.value

internal fun readOnPhase(state: State<(LiveCameraPhase) -> Unit>): (LiveCameraPhase) -> Unit =
    state.value

internal fun setTarget(state: MutableState<LiveLocalTarget?>, target: LiveLocalTarget?) {
    state.value = target
}

internal fun setRevision(state: MutableLongState, revision: Long) {
    state.longValue = revision
}

internal fun setFrame(state: MutableState<LabLiveFrame?>, frame: LabLiveFrame?) {
    state.value = frame
}

private fun setFrameTiming(state: MutableState<LiveFrameTiming?>, timing: LiveFrameTiming?) {
    state.value = timing
}

private fun setExportImage(state: MutableState<ExportImage?>, image: ExportImage?) {
    state.value = image
}

private fun setErrorRes(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

/**
 * Returns null when no save is pending, such as after labSaveFinish or a cancelled picker.
 */
private fun labSaveFrameImage(state: MutableState<ExportImage?>): ExportImage? = state.value

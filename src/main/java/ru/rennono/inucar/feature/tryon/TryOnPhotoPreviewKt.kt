/*
 * Drives the photo side of a try-on screen through Compose state holders that the caller owns. A
 * picked image goes from pick, through the activity result, into onPickResult. onPickResult blocks
 * overlapping loads and starts runPicker, which decodes off the main thread, stores the bitmap and
 * clears the busy flag. That busy flag, together with a present frame, decides whether saveButton
 * shows its action, while the target helpers write a point into two float states and a flag.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

/**
 * Thin readers and writers over the caller's state holders; each one touches only the holder's
 * value.
 */
private fun titleOf(title: MutableState<String>): String = title.value
private fun subtitleOf(subtitle: MutableState<String>): String = subtitle.value
private fun isFailed(failed: MutableState<Boolean>): Boolean = failed.value
private fun setFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }
private fun isPicking(picking: MutableState<Boolean>): Boolean = picking.value
private fun setPicking(picking: MutableState<Boolean>, value: Boolean) { picking.value = value }
private fun isSaved(saved: MutableState<Boolean>): Boolean = saved.value
private fun setSaved(saved: MutableState<Boolean>, value: Boolean) { saved.value = value }
private fun isSharing(sharing: MutableState<Boolean>): Boolean = sharing.value
private fun setSharing(sharing: MutableState<Boolean>, value: Boolean) { sharing.value = value }
private fun indexOf(index: MutableState<Int>): Int = index.value
private fun setIndex(index: MutableState<Int>, value: Int) { index.value = value }

/**
 * Handles the picker's activity result. A cancelled result, or one that arrives while a load is
 * running, changes no state. A successful result with no URI only raises the failure flag.
 */
private fun onPickResult(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    context: Context,
    loadedBitmap: MutableState<Bitmap?>,
    result: ActivityResult,
) {
    val uri = result.data?.data
    // The busy check keeps loads exclusive: the flag is set before the coroutine starts and
    // cleared only at the end of runPicker, so any result arriving in between is dropped.
    if (result.resultCode == Activity.RESULT_OK && !isPicking(loading)) {
        if (uri != null) {
            setPicking(loading, true)
            setFailed(failed, false)
            scope.launch { runPicker(context, uri, loadedBitmap, failed, loading) }
        } else {
            setFailed(failed, true)
        }
    }
}

/** Opens the system document picker for images; marks a failure if it cannot be launched. */
fun pick(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    failed: MutableState<Boolean>,
) {
    // Any exception from launching, such as no activity being able to handle the intent, is caught
    // here and becomes the failure flag instead of propagating.
    runCatching {
        launcher.launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                // Only openable documents of any image type that are stored on the device are
                // offered.
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            },
        )
    }.onFailure {
        setFailed(failed, true)
    }
}

private fun targetXOf(targetX: MutableFloatState): Float = targetX.floatValue
private fun targetYOf(targetY: MutableFloatState): Float = targetY.floatValue
private fun isTargetSet(set: MutableState<Boolean>): Boolean = set.value
private fun setTargetSet(set: MutableState<Boolean>, value: Boolean) { set.value = value }

/** Stores the given point as the target position. */
fun selectTarget(
    targetX: MutableFloatState,
    targetY: MutableFloatState,
    targetSet: MutableState<Boolean>,
    point: LocalMaskPoint,
) {
    setTargetX(targetX, point.x)
    setTargetY(targetY, point.y)
    setTargetSet(targetSet, false)
}

fun resetTarget(
    haptics: HapticFeedback,
    targetX: MutableFloatState,
    targetY: MutableFloatState,
    targetSet: MutableState<Boolean>,
) {
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    // After a haptic tick, both coordinates are set to -1f and the flag is cleared, so this state
    // differs from selectTarget's only in the coordinate values.
    setTargetX(targetX, -1f)
    setTargetY(targetY, -1f)
    setTargetSet(targetSet, false)
}

// Save action: enabled only while idle with a frame present; saves the given bitmap, else the frame's.
@Composable
private fun saveButton(
    loading: Boolean,
    picking: MutableState<Boolean>,
    bitmap: Bitmap?,
    frame: LabPhotoFrame?,
) {
    // The action shows only when neither busy flag is set and a frame exists; for example, loading
    // false with picking true hides it.
    val visible = !loading && !isPicking(picking) && frame != null
    // The provider is rebuilt only when bitmap or frame changes. When called, it returns the
    // passed bitmap, or the frame's own bitmap if that is null.
    val provide = remember(bitmap, frame) { { bitmap ?: frame?.bitmap } }
    LabSaveFrame(R.string.volna3_lab_photo_save, visible, provide)
}

private fun setTargetX(targetX: MutableFloatState, value: Float) { targetX.floatValue = value }

private fun setTargetY(targetY: MutableFloatState, value: Float) { targetY.floatValue = value }

/** Opens the picked image as a bitmap; a failure raises the flag. */
private suspend fun runPicker(
    context: Context,
    uri: Uri,
    loadedBitmap: MutableState<Bitmap?>,
    failed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // Normalizing and building the preview both run on the IO dispatcher, and the outcome is read
    // below through getOrNull and isFailure.
    val opened = loadForTryOn { withContext(Dispatchers.IO) { TryOnPhotos.preview(TryOnPhotos.normalize(context, uri), 1_500) } }
    // On failure the previous bitmap is kept, since only a successful value is written.
    opened.getOrNull()?.let { loadedBitmap.value = it }
    setFailed(failed, opened.isFailure)
    // Clearing the busy flag last reopens onPickResult for the next pick only after the bitmap and
    // the failure flag are settled.
    setPicking(loading, false)
}

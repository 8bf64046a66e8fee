/*
 * Saves a frame supplied by the caller as a try-on image when the button is tapped, and reflects
 * progress through the button label, haptics and an error dialog. A tap copies the frame on the
 * Default dispatcher, prepares and converts it on the IO dispatcher, then passes it to
 * saveTryOnImage. When that call asks for consent, the export waits in pendingExport until the
 * activity result callback finishes it through exportTryOnImage. The remembered flags isSaving,
 * saved, saveError and pendingExport are shared by the click handler, the launcher callback, the
 * timed label reset and the dialog.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// Save button for the current lab frame, with saving and saved feedback and a failure dialog.
@Composable
fun LabSaveFrame(
    @StringRes labelRes: Int,
    enabled: Boolean = true,
    frame: () -> Bitmap?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Holds the export awaiting a consent result. It is set before saveTryOnImage so the launcher
    // callback can find it, and cleared on every other outcome.
    var pendingExport by remember { mutableStateOf<ExportImage?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    // A string resource id for the dialog text. Any non-null value shows the dialog and null hides
    // it.
    var saveError by remember { mutableStateOf<Int?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A consent result with no pending export is ignored; a declined request clears the
        // pending export without exporting it.
        val pending = pendingExport ?: return@rememberLauncherForActivityResult
        pendingExport = null
        if (it.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // An export without a content URI is not exported. A save that already succeeded while the
        // consent screen was open is not repeated.
        if (pending.contentUri == null || saved) return@rememberLauncherForActivityResult
        scope.launch {
            isSaving = true
            // Any result other than Saved or PendingReview, including another consent request, is
            // shown as a save failure.
            when (exportTryOnImage(context, pending)) {
                SaveResult.Saved -> {
                    saved = true
                    saveError = null
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                }
                SaveResult.PendingReview -> {
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                }
                else -> {
                    saveError = R.string.volna3_lab_live_photo_save_failed
                    haptic.performHapticFeedback(HapticFeedbackType.Reject)
                }
            }
            isSaving = false
        }
    }
    // Saving takes precedence over saved, and saved takes precedence over the caller's label.
    val buttonLabel = when {
        isSaving -> R.string.volna3_lab_local_saving
        saved -> R.string.tryon_saved
        else -> labelRes
    }
    InUCarButton(
        text = stringResource(buttonLabel),
        onClick = {
            if (isSaving) return@InUCarButton
            val source = frame()
            if (source == null) {
                saveError = R.string.volna3_lab_live_photo_failed
                haptic.performHapticFeedback(HapticFeedbackType.Reject)
                return@InUCarButton
            }
            pendingExport = null
            scope.launch {
                isSaving = true
                val exportImage = runCatching {
                    val bitmap = withContext(Dispatchers.Default) {
                        // Works on an immutable ARGB_8888 copy, so later changes to the caller's
                        // bitmap do not reach the export.
                        source.copy(Bitmap.Config.ARGB_8888, false)
                    }
                    withContext(Dispatchers.IO) {
                        bitmap.prepareForComfortableExport(forceMaximumResolution = true).toExportImage(context)
                    }
                }.getOrElse {
                    saveError = R.string.volna3_lab_live_photo_failed
                    haptic.performHapticFeedback(HapticFeedbackType.Reject)
                    isSaving = false
                    return@launch
                }
                pendingExport = exportImage
                when (val result = saveTryOnImage(context, exportImage)) {
                    SaveResult.Saved -> {
                        pendingExport = null
                        saved = true
                        saveError = null
                        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    }
                    is SaveResult.NeedsConsent -> {
                        // pendingExport stays set for the callback. isSaving drops to false below,
                        // and the callback sets it again while the consented export runs.
                        launcher.launch(result.intent)
                    }
                    SaveResult.PendingReview -> {
                        pendingExport = null
                        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    }
                    SaveResult.Failed -> {
                        pendingExport = null
                        saveError = R.string.volna3_lab_live_photo_save_failed
                        haptic.performHapticFeedback(HapticFeedbackType.Reject)
                    }
                }
                isSaving = false
            }
        },
        modifier = Modifier.semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
        style = InUCarButtonStyle.Secondary,
        enabled = enabled && !isSaving,
    )
    // The saved confirmation reverts to the normal label after two seconds.
    LaunchedEffect(saved) {
        // Resetting saved restarts this effect with false, which then does nothing. Leaving the
        // composition cancels the pending delay.
        if (saved) {
            delay(2_000L)
            saved = false
        }
    }
    if (saveError != null) {
        AlertDialog(
            onDismissRequest = { saveError = null },
            title = { Text(stringResource(R.string.tryon_sheet_save_error_title)) },
            text = { Text(stringResource(saveError ?: R.string.volna3_lab_live_photo_save_failed)) },
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.volna3_lab_understood),
                    style = InUCarButtonStyle.Text,
                    onClick = { saveError = null },
                )
            },
        )
    }
}

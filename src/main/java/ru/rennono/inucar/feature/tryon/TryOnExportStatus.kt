/*
 * Exports a try-on image by sharing it, saving it through a document picker, or writing it to
 * photos, depending on the share flag, media-file availability and the Android version. It
 * authorizes, takes the given image or loads one, then authorizes again before choosing a path. On
 * Android versions below Q it only records the pending image and share flag and launches the
 * picker. Only the photo-export path sets the saved message and confirmation haptic.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

internal suspend fun exportTryOnStatus(
    authorize: suspend () -> Unit,
    image: ExportImage?,
    loadImage: suspend () -> ExportImage?,
    share: Boolean,
    context: Context,
    haptics: HapticFeedback,
    saveFile: ManagedActivityResultLauncher<Intent, ActivityResult>,
    shareTitle: String,
    message: MutableState<Int>,
    pendingFile: MutableState<Pair<ExportImage, Boolean>?>,
) {
    authorize()
    // If both the given image and the loaded one are null, this throws IllegalStateException.
    val result = image ?: loadImage() ?: error("Required value was null.")
    // Authorization repeats after the suspending load, so it is checked both before and after the
    // image is obtained.
    authorize()
    if (share && TryOnMediaFiles.available(context)) {
        val uri = withContext(Dispatchers.IO) { TryOnMediaFiles.allocate(context, result) }
        sendExport(context, shareTitle, uri, result)
        // This return skips the saved message and haptic below, so sharing a temporary media file
        // reports nothing here.
        return
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // The pair keeps the image and the share flag until the picker returns a destination; this
        // path also returns without a message.
        pendingFile.value = result to share
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = result.mime
            putExtra(Intent.EXTRA_TITLE, result.name)
        }
        saveFile.launch(intent)
        return
    } else {
        // On Android Q and later the image is written through TryOnPhotos on the IO dispatcher and
        // shared only when requested.
        val uri = withContext(Dispatchers.IO) { TryOnPhotos.export(context, result) }
        if (share) sendExport(context, shareTitle, uri, result)
    }
    message.value = R.string.tryon_saved
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
}

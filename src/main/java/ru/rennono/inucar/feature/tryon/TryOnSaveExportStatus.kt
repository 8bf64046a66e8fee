/*
 * Writes an export image to a Uri picked by the user, shares it if asked, then reports the
 * outcome. The write and share run inside loadForTryOn, whose result picks the saved or error
 * message.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

internal suspend fun saveExportStatus(
    haptics: HapticFeedback,
    authorize: suspend () -> Unit,
    share: Boolean,
    uri: Uri,
    image: ExportImage,
    context: Context,
    shareTitle: String,
    message: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val result = loadForTryOn {
        authorize()
        withContext(Dispatchers.IO) {
            // use closes the stream afterwards, and checkNotNull throws if the resolver returns no
            // stream for the Uri.
            context.contentResolver.openOutputStream(uri).use { checkNotNull(it).write(image.bytes) }
        }
        // Sharing happens only after the bytes are written, so the shared Uri already holds the
        // image.
        if (share) sendExport(context, shareTitle, uri, image)
    }
    message.value = if (result.isSuccess) R.string.tryon_saved else R.string.tryon_export_error
    // The confirmation haptic fires only on success.
    if (result.isSuccess) haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    // busy is cleared on success and failure alike.
    busy.value = false
}

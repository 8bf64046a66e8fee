/*
 * Writes the already encoded export image to the picked document URI on the IO dispatcher, then
 * hands the success flag to labSaveFinish to settle the save states.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun labSaveFrameCreateDocument(
    context: Context,
    uri: Uri,
    image: ExportImage,
    haptics: HapticFeedback,
    pending: MutableState<ExportImage?>,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<Int?>,
) {
    val result = loadForTryOn {
        withContext(Dispatchers.IO) {
            // A null stream makes checkNotNull throw; use closes the stream even when write
            // throws.
            checkNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(image.bytes) }
        }
    }
    labSaveFinish(haptics, pending, saving, saved, error, result.isSuccess)
}

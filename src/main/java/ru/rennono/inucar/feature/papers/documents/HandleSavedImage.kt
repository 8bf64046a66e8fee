/*
 * Imports a captured photo file as page bytes, then gives haptic feedback and passes the bytes to
 * the current page callback. Any failure sets the error flag instead.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.io.File
import java.util.concurrent.CancellationException

private suspend fun handleSavedImage(
    context: Context,
    file: File,
    haptics: HapticFeedback,
    onPage: State<(ByteArray) -> Unit>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val bytes = importPaper(context, Uri.fromFile(file), asFile = false)
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onPage.value(bytes)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = true
    } finally {
        // The temporary capture file is no longer needed once imported
        file.delete()
        // This is reset on success, failure and cancellation alike, so busy never stays set after
        // the call.
        busy.value = false
    }
}

/*
 * Handles the reply to a capture request. Once the host is current and granted is true, it creates
 * a temp JPEG in the expense cache, records its path and launches the launcher with that file's
 * Uri. A false grant or any exception sets captureFailed.
 */
package ru.rennono.inucar.feature.expenses

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import ru.rennono.inucar.feature.service.ServiceHost

private fun handleCaptureReply(
    host: ServiceHost,
    granted: Boolean,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    requesting: MutableState<Boolean>,
    captureFailed: MutableState<Boolean>,
    pendingCapture: MutableState<String?>,
) {
    // Cleared first, so the request ends even when the method returns early.
    requesting.value = false
    if (!host.isCurrent()) {
        return
    }
    if (!granted) {
        captureFailed.value = true
        return
    }
    try {
        val file = File.createTempFile("expenses-receipt-", ".jpg", expenseCache(context))
        // The path is stored before launching, so the catch can delete this file if the launch
        // throws.
        pendingCapture.value = file.path
        launcher.launch(expenseFileUri(context, file))
    } catch (_: Exception) {
        // Drop the pending file so no orphan is left behind.
        pendingCapture.value?.let(::File)?.delete()
        pendingCapture.value = null
        captureFailed.value = true
    }
}

/*
 * Handles the camera permission reply by creating a cache file, recording its path and source in
 * shared Compose state, and launching the capture with a FileProvider URI for that file; any
 * failure clears that state and sets an error string.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withResumed
import java.io.File
import ru.rennono.inucar.R

// Waits until the lifecycle is RESUMED, then starts the camera only if the host is
// still current and the permission was granted.
private suspend fun launchCameraReply(
    lifecycle: Lifecycle,
    host: ServiceHost,
    granted: Boolean,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    requestingCamera: MutableState<Boolean>,
    importError: MutableIntState,
    cameraPath: MutableState<String?>,
    pendingSource: MutableState<String?>,
) {
    lifecycle.withResumed {
        // Cleared first so the request ends even when the host is stale or permission was denied.
        requestingCamera.value = false
        if (!host.isCurrent()) return@withResumed
        if (!granted) {
            importError.intValue = R.string.service_paper_unreadable
            return@withResumed
        }
        try {
            val dir = File(context.cacheDir, "garage-camera/service").apply { mkdirs() }
            val file = File.createTempFile("service-", ".jpg", dir)
            cameraPath.value = file.absolutePath
            pendingSource.value = "camera"
            // The authority must match a FileProvider declared for this package.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.garage.photos", file,
            )
            launcher.launch(uri)
        } catch (e: Exception) {
            // Removes whatever file cameraPath points to and resets both values, so the result
            // handler finds no pending camera capture.
            cameraPath.value?.let { File(it).delete() }
            cameraPath.value = null
            pendingSource.value = null
            importError.intValue = R.string.service_paper_unreadable
        }
    }
}

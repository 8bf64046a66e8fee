/*
 * Starts a camera capture into a new cache file once permission has been checked. It records the
 * photo path and the source in shared state, then launches the launcher with a FileProvider URI
 * for that file. Any failure along the way deletes the file, clears that state and reports an
 * unreadable-paper error.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import java.io.File

import ru.rennono.inucar.R

class CameraLaunch(
    private val host: ServiceHost,
    private val granted: Boolean,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val requestingCamera: MutableState<Boolean>,
    private val importError: MutableIntState,
    private val cameraPath: MutableState<String?>,
    private val pendingSource: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The request flag is cleared first, so it resets even when the host is no longer current
        // or permission was refused.
        requestingCamera.value = false
        if (!host.isCurrent()) return
        if (!granted) {
            importError.intValue = R.string.service_paper_unreadable
        } else {
            try {
                val directory = File(context.cacheDir, "garage-camera/service").apply { mkdirs() }
                val photo = File.createTempFile("service-", ".jpg", directory)
                // Path and source are set before launching; if anything throws, the catch below
                // deletes the file and clears both.
                cameraPath.value = photo.absolutePath
                pendingSource.value = "camera"
                launcher.launch(
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".garage.photos",
                        photo,
                    ),
                )
            } catch (_: Exception) {
                cameraPath.value?.let(::File)?.delete()
                cameraPath.value = null
                pendingSource.value = null
                importError.intValue = R.string.service_paper_unreadable
            }
        }
    }
}

/*
 * Creates a cache photo file on the IO dispatcher and passes its name to cameraName through
 * setCameraName. It then launches the camera with a FileProvider content URI for that file. On any
 * exception it deletes the file, clears the name and sets an error message id. Coroutine
 * cancellation is rethrown after the same cleanup.
 */
package ru.rennono.inucar.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

private class LaunchCamera(
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val cameraName: MutableState<String?>,
    private val error: MutableState<Int>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Declared outside the try so the catch can delete a file created before the failure.
        var photo: File? = null
        try {
            val file = withContext(Dispatchers.IO) {
                CameraFileCreator(context)()
            }
            photo = file
            setCameraName(cameraName, file.name)
            val uri = FileProvider.getUriForFile(context, context.packageName + ".garage.photos", file)
            camera.launch(uri)
        } catch (e: Exception) {
            photo?.delete()
            setCameraName(cameraName, null)
            if (e is CancellationException) throw e
            error.value = R.string.vehicle_camera_error
        }
    }
}

/*
 * Handles the result of saving an image capture to a prepared file, and reports it to the UI only
 * while the shared alive flag is still set.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import ru.rennono.inucar.R

internal class EuroInAppCameraCallback(
    private val alive: AtomicBoolean,
    private val file: File,
    private val at: Long,
    private val fixes: List<EuroGeoFix>,
    private val busy: MutableState<Boolean>,
    private val onCaptured: State<(File, Long, List<EuroGeoFix>) -> Unit>,
    private val cameraError: State<(Int) -> Unit>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        // Once the flag is cleared nothing will consume the photo, so the saved file is deleted
        // rather than reported.
        if (alive.get()) {
            busy.value = false
            // A copy of the fixes is passed, so later changes to the source list do not reach the
            // receiver.
            onCaptured.value(file, at, fixes.toList())
        } else {
            file.delete()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // A failed capture's file is always removed, even after the screen is gone.
        file.delete()
        if (alive.get()) {
            busy.value = false
            cameraError.value(R.string.europrotocol_file_error)
        }
    }
}

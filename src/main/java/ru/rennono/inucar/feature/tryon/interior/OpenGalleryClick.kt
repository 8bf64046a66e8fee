/*
 * Returns a no-argument click handler that calls openGallery with the gallery picker launcher and
 * the state holders passed in.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Takes the same state holders as OpenCameraClick but no context or coroutine scope; holders are
 * read at click time, while restoringPhoto is fixed at creation.
 */
internal fun OpenGalleryClick(
    restoringPhoto: Boolean,
    haptics: HapticFeedback,
    gallery: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    renderLocked: State<Boolean>,
    loading: MutableState<Boolean>,
    galleryOpen: MutableState<Boolean>,
    requestingCamera: MutableState<Boolean>,
    pendingCamera: MutableState<String?>,
    chooseSource: MutableState<Boolean>,
    error: MutableState<Int?>,
    onImportChanged: State<(Boolean) -> Unit>
): () -> Unit = {
openGallery(restoringPhoto, haptics, gallery, renderLocked, loading, galleryOpen, requestingCamera, pendingCamera, chooseSource, error, onImportChanged)
}

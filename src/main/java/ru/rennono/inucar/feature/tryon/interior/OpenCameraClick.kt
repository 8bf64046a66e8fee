/*
 * Wraps openCamera in a no-argument click handler that captures the screen's state holders,
 * context, camera launcher and coroutine scope.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

/**
 * State and MutableState arguments are captured as holders, so each click sees their current
 * values; restoringPhoto is a plain Boolean fixed when the handler is built, so the handler must
 * be rebuilt for a new value.
 */
internal fun OpenCameraClick(
    restoringPhoto: Boolean,
    haptics: HapticFeedback,
    requestCamera: (((Boolean) -> Unit) -> Unit),
    renderLocked: State<Boolean>,
    loading: MutableState<Boolean>,
    galleryOpen: MutableState<Boolean>,
    requestingCamera: MutableState<Boolean>,
    pendingCamera: MutableState<String?>,
    chooseSource: MutableState<Boolean>,
    error: MutableState<Int?>,
    onImportChanged: State<(Boolean) -> Unit>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    jobScope: CoroutineScope
): () -> Unit = {
openCamera(restoringPhoto, haptics, requestCamera, renderLocked, loading, galleryOpen, requestingCamera, pendingCamera, chooseSource, error, onImportChanged, context, camera, jobScope)
}

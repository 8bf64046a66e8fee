/*
 * Helpers for a live try-on camera preview: writing a new phase into the session state, exposing a
 * bitmap through an atomic holder for as long as a Compose effect lives, opening the app's system
 * settings, confirming a film choice with haptics, and tracking display rotation. The rotation
 * value comes from a remembered state that a DisplayManager listener updates, registered and
 * unregistered by a DisposableEffect.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.net.Uri
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import java.util.concurrent.atomic.AtomicReference

private fun updatePhase(id: Long, state: MutableState<LiveCameraSession>, phase: LiveCameraPhase) {
    // Assigns the result of update back to the state, so Compose readers of the session see the
    // new phase.
    state.value = state.value.update(id, phase)
}

// Exposes the latest bitmap through the holder while the effect is active.
private fun DisposableEffectScope.provideBitmap(
    holder: AtomicReference<(() -> Bitmap)?>,
    bitmap: Bitmap,
): DisposableEffectResult {
    holder.set { bitmap }
    return onDispose {
        holder.set(null)
    }
}

// Opens the system details screen of this app; failures are ignored.
internal fun openAppSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", context.packageName, null),
            ),
        )
    }
}

internal fun selectFilm(haptic: HapticFeedback, onFilmSelected: (String?) -> Unit, film: Film) {
    // Haptics fire before the callback, which gets the film's id.
    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    onFilmSelected(film.id)
}

@Composable
internal fun rememberLabDisplayRotation(): Int {
    val view = LocalView.current
    val context = LocalContext.current
    val manager = context.getSystemService(DisplayManager::class.java)
    // Remembered per view. It falls back to 0, ROTATION_0, when the view has no display yet.
    val rotation = remember(view) { mutableStateOf(view.display?.rotation ?: 0) }
    // Keyed on manager and view, so a change disposes the old listener before a new one registers.
    // The null handler delivers callbacks on the calling thread's looper.
    DisposableEffect(manager, view) {
        val listener = RotationListener(view, rotation)
        manager?.registerDisplayListener(listener, null)
        onDispose {
            manager?.unregisterDisplayListener(listener)
        }
    }
    return rotation.value
}

private class RotationListener(
    private val view: View,
    private val rotation: MutableState<Int>,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(id: Int) = Unit

    override fun onDisplayRemoved(id: Int) = Unit

    override fun onDisplayChanged(id: Int) {
        // Ignores changes to other displays. A null display keeps the previous rotation.
        if (view.display?.displayId == id) rotation.value = view.display?.rotation ?: rotation.value
    }
}

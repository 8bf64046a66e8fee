/*
 * Copies the rotation of the view's own display into Compose state whenever that display changes;
 * other displays and add or remove events are ignored.
 */
package ru.rennono.inucar.feature.tryon

import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.MutableState

class DisplayRotationListener(
    private val view: View,
    private val rotation: MutableState<Int>,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit

    override fun onDisplayChanged(displayId: Int) {
        // A view that is not attached has no display, so the event is skipped.
        val current = view.display ?: return
        if (current.displayId == displayId) {
            rotation.value = current.rotation
        }
    }
}

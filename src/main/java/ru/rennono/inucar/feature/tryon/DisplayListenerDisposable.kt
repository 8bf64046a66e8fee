/*
 * Unregisters the rotation listener from the display manager when the Compose effect is disposed.
 */
package ru.rennono.inucar.feature.tryon

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

class DisplayListenerDisposable(
    private val displays: DisplayManager?,
    private val listener: DisplayRotationListener,
) : DisposableEffectResult {
    override fun dispose() {
        // A null manager means there is nothing to remove.
        displays?.unregisterDisplayListener(listener)
    }
}

/*
 * Undoes FLAG_SECURE when the effect is disposed. The flag is cleared only if the window was not
 * already secure before, and a null window is skipped.
 */
package ru.rennono.inucar.feature.papers.documents

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class WindowSecureDisposable(
    private val alreadySecure: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (!alreadySecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

/*
 * On Compose effect disposal, calls TryOnNotices.setForeground(false), turning the foreground flag
 * off.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.DisposableEffectResult
import ru.rennono.inucar.feature.tryon.TryOnNotices

class ClearForegroundOnDispose : DisposableEffectResult {
    override fun dispose() {
        TryOnNotices.setForeground(false)
    }
}

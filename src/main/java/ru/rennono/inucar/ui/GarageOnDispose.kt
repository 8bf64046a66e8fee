/*
 * Compose disposal result that runs an optional release callback when the effect is disposed; a
 * null callback does nothing.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.DisposableEffectResult

class GarageOnDispose(
    private val release: (() -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        release?.invoke()
    }
}

/*
 * Compose disposal result that runs the supplied callback whenever the effect is disposed.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.DisposableEffectResult

class ProfileOnDispose(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}

/*
 * Compose disposal result that sets a shared open flag back to false when the effect is disposed.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

private class OpenFlagDisposable(
    private val open: AtomicBoolean,
) : DisposableEffectResult {
    override fun dispose() {
        open.set(false)
    }
}

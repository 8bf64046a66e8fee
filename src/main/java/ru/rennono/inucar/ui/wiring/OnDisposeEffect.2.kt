package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.DisposableEffectResult

/** Результат DisposableEffect, вызывающий [onDisposeEffect] при dispose. */
class OnDisposeEffect(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    /**
     * Lets a plain lambda serve as a DisposableEffect cleanup result.
     */
    override fun dispose() = onDisposeEffect()
}

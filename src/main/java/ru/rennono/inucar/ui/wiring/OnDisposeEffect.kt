package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect result that runs [onDisposeEffect] when disposed. */
class OnDisposeEffect(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    /**
     * Each dispose call runs the callback again; nothing guards against repeats.
     */
    override fun dispose(): Unit = onDisposeEffect()
}

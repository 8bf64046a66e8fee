package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.DisposableEffectResult

/** Результат DisposableEffect, вызывающий переданный коллбэк при освобождении. */
class DisposeCallback(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = onDisposeEffect()
}

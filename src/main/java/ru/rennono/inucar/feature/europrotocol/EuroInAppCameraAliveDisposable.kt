/*
 * Sets a shared AtomicBoolean to false when its Compose effect ends, so any code holding that flag
 * can see the effect is gone.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

internal class EuroInAppCameraAliveDisposable(
    private val alive: AtomicBoolean
) : DisposableEffectResult {
    override fun dispose() {
        alive.set(false)
    }
}

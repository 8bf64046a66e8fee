/*
 * Removes a lifecycle observer when the Compose effect is disposed, so it gets no further events
 * after the composable leaves.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}

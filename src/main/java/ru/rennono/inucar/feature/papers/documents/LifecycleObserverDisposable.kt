/*
 * Compose effect result that removes one fixed observer from one fixed lifecycle when disposed,
 * without otherwise touching the lifecycle.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}

/*
 * Wraps an optional coroutine DisposableHandle as a Compose effect result, so disposing the effect
 * disposes the handle; a null handle does nothing.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.DisposableHandle

private class InteriorSessionDisposable(
    private val cancellation: DisposableHandle?,
) : DisposableEffectResult {
    override fun dispose() {
        cancellation?.dispose()
    }
}

/*
 * Compose disposal result that runs the optional unregister callback on dispose, doing nothing
 * when it is null.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.DisposableEffectResult

class TryOnDisposeEffect internal constructor(
    private val unregister: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        unregister?.invoke()
    }
}

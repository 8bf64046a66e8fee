/*
 * Sets the held Compose state flag to false when its disposable effect is disposed.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ActiveFlagDisposable(private val active: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() { active.value = false }
}

/*
 * Clears the shared atomic visit flag to false when its disposable effect is disposed.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

internal class VisitActiveDisposable(private val visitActive: AtomicBoolean) : DisposableEffectResult {
    override fun dispose() { visitActive.set(false) }
}

/*
 * Ends a document scan session by clearing the shared active flag when the effect is disposed.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

private class DocumentScanDisposableEffect(
    private val active: AtomicBoolean
) : DisposableEffectResult {
    override fun dispose() {
        active.set(false)
    }
}

/*
 * Ends a viewed-PDF effect on Compose disposal: it closes the PDF access, then detaches the
 * lifecycle observer so it receives no further events.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ViewedPdfAccessDisposable(
    private val access: ViewedPdfAccess,
    private val lifecycle: Lifecycle,
    private val pause: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        access.close()
        lifecycle.removeObserver(pause)
    }
}

/*
 * Undoes a reading-window effect when Compose disposes it: it detaches the lifecycle and
 * window-focus callbacks, then restores the window settings saved before reading began.
 */
package ru.rennono.inucar.feature.papers.documents

import android.view.View
import android.view.ViewTreeObserver
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ReadablePaperWindowDisposable(
    private val lifecycle: Lifecycle,
    private val lifecycleObserver: LifecycleEventObserver,
    private val viewTreeObserver: ViewTreeObserver,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener,
    private val view: View,
    private val original: PaperReadingWindow,
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(lifecycleObserver)
        // A ViewTreeObserver that is no longer alive throws on removal, so the listener comes off
        // the view's current observer instead.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        } else {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
        // Restoring comes last, after the callbacks that could reapply reading are gone.
        applyReading(original, window, false)
    }
}

/*
 * Packages one camera shot as a no-argument function: invoking it calls capture with the stored
 * view, capture use case, state holders, scope, haptics and page callback.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onPage is held as a State, so a reader of its value sees whichever callback is current at read
 * time.
 */
private class CaptureAction(
    private val alive: AtomicBoolean,
    private val context: Context,
    private val view: PreviewView,
    private val mainExecutor: Executor,
    private val camera: MutableState<ImageCapture?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val haptics: HapticFeedback,
    private val onPage: State<(ByteArray) -> Unit>
) : () -> Unit by {
    /**
     * The delegate lambda is built once, at construction, and captures these constructor
     * parameters, so every invocation passes the same holders.
     */
    capture(
        alive = alive,
        context = context,
        view = view,
        mainExecutor = mainExecutor,
        camera = camera,
        busy = busy,
        error = error,
        scope = scope,
        haptics = haptics,
        onPage = onPage
    )
}

/*
 * Ends a camera session when the effect is disposed. It clears both flags, detaches the frame
 * analyzer, unbinds the preview, photo and analysis use cases from the provider, and shuts down
 * the worker executor.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

private class CameraDisposableEffect(
    private val active: Ref.BooleanRef,
    private val alive: AtomicBoolean,
    private val analysis: ImageAnalysis,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val photo: ImageCapture,
    private val worker: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        active.element = false
        alive.set(false)
        analysis.clearAnalyzer()
        // If the provider reference was never filled in, nothing is unbound here.
        provider.element?.unbind(preview, photo, analysis)
        worker.shutdown()
    }
}

/*
 * Ends a camera binding when its Compose effect is disposed. It clears the active flag, then
 * unbinds the preview and capture use cases from the bound provider.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

internal class EuroInAppCameraBindingDisposable(
    private val active: Ref.BooleanRef,
    private val preview: Ref.ObjectRef<Preview?>,
    private val photo: Ref.ObjectRef<ImageCapture?>,
    private val bound: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        active.element = false
        // Any null use case or provider is skipped, so disposing before binding has finished just
        // clears the flag.
        preview.element?.let { value -> bound.element?.unbind(value) }
        photo.element?.let { value -> bound.element?.unbind(value) }
    }
}

/*
 * Disposal hook for a DisposableEffect that calls clean(context) on the current SchemeCapture, and
 * does nothing when the state holds null.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PhotoPickerDisposable(
    private val context: Context,
    private val captureState: MutableState<SchemeCapture?>,
) : DisposableEffectResult {
    override fun dispose() {
        captureState.value?.clean(context)
    }
}

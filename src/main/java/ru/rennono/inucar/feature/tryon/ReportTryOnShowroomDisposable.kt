/*
 * Cleanup for a Compose disposable effect. It sets the showroom flag to false, but only when
 * showsInterior is true and the state holder is non-null.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ReportTryOnShowroomDisposable(
    private val showsInterior: Boolean,
    private val showroom: MutableState<Boolean>?,
) : DisposableEffectResult {
    override fun dispose() {
        if (showsInterior) showroom?.value = false
    }
}

package ru.rennono.inucar.feature.studiowork.clientorder

import androidx.compose.runtime.DisposableEffectResult
import ru.rennono.inucar.feature.account.ClientSignatureFlow

/**
 * Cancels the client signature flow, if there is one, when the effect is
 * disposed.
 */
internal class ClientSignatureFlowDisposer(
    private val current: ClientSignatureFlow?,
) : DisposableEffectResult {
    override fun dispose() {
        current?.cancel()
    }
}

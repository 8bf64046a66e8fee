/*
 * A Compose effect cleanup that runs the stop callback, then cancels the frame channel.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

internal class LabLiveCameraStopDisposable(
    private val stop: () -> Unit,
    private val frames: Channel<LabCameraFrame>
) : DisposableEffectResult {
    override fun dispose() {
        stop()
        // Cancelling drops any buffered frames and ends any loop still receiving from the channel.
        frames.cancel()
    }
}

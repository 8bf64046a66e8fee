/*
 * Runs a share action and flags any ordinary exception in failed. Cancellation is rethrown rather
 * than flagged, and busy and onSharing(false) are always reset.
 */
package ru.rennono.inucar.feature.papers.export

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runStoryShare(
    share: suspend () -> Unit,
    onSharing: (Boolean) -> Unit,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        share()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
        onSharing(false)
    }
}

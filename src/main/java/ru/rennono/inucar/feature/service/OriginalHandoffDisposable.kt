/*
 * Lets a Compose DisposableEffect dispose its ServiceOriginalHandoff when the effect leaves.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.DisposableEffectResult

private class OriginalHandoffDisposable(
    private val originalHandoff: ServiceOriginalHandoff,
) : DisposableEffectResult {
    override fun dispose() = originalHandoff.dispose()
}

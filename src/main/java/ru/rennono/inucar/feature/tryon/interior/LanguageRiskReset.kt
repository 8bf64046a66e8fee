/*
 * On dispose, calls the current language-risk callback with false; reading State.value picks up
 * the latest callback.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class LanguageRiskReset(
    private val updateLanguageRisk: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() = updateLanguageRisk.value.invoke(false)
}

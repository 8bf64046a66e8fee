package ru.rennono.inucar.ui.wiring

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

import ru.rennono.inucar.ui.InUCarViewModel

/**
 * Closes the email sign-in request with this id once the screen is disposed.
 */
internal class EuroEmailSignInDisposer(
    private val activity: Activity?,
    private val model: InUCarViewModel,
    private val requestId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep the request across a configuration change; drop it only when the screen really goes away.
        if (activity?.isChangingConfigurations == true) return
        model.closeEuroEmailSignIn(requestId)
    }
}

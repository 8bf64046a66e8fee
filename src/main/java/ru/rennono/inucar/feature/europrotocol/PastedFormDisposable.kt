package ru.rennono.inucar.feature.europrotocol

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class PastedFormDisposable(
    private val activity: Activity?,
    private val form: EuroPastedGuestForm?,
) : DisposableEffectResult {
    // A configuration change recreates the Activity; keep the visit then.
    // In every other case the pasted form's visit is cleared.
    override fun dispose() {
        // A null activity never counts as changing configuration, so its visit is always cleared.
        if (activity?.isChangingConfigurations == true) return
        form?.visit = null
    }
}

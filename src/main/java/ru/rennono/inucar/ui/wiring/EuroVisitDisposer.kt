package ru.rennono.inucar.ui.wiring

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

import ru.rennono.inucar.feature.europrotocol.EuroGuestForms
import ru.rennono.inucar.feature.europrotocol.EuroGuestVisit

/**
 * Closes the opened guest visit when the effect leaves composition for good.
 */
internal class EuroVisitDisposer(
    private val opened: EuroGuestVisit?,
    private val activity: Activity?,
    private val forms: EuroGuestForms,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing was opened, so nothing is closed.
        val opened = opened ?: return
        // A configuration change is not leaving the screen, so the visit stays open.
        if (activity?.isChangingConfigurations == true) return
        forms.close(opened)
    }
}

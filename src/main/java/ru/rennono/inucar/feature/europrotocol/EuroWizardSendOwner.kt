package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The owner is sent first; if sendOwner throws, euroWizardGo is never reached, so the wizard stays
 * on its current stage instead of moving to Sketch.
 */
internal suspend fun sendOwnerThenSketch(
    exchange: EuroExchange,
    draft: EuroDraft,
    closeSchemePhotos: () -> Unit,
    focus: FocusManager, state: EuroWizardState,
    path: MutableState<EuroPath>,
    choosesImportVehicle: MutableState<Boolean>,
    importTarget: MutableState<EuroImportTarget?>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
) {
    exchange.sendOwner(draft)
    // The send resumes on the disk thread where the caller's scope doesn't dispatch back; the focus
    // is cleared on the main thread.
    withContext(Dispatchers.Main.immediate) {
        navigateTo(closeSchemePhotos,
            focus, state, path, choosesImportVehicle, importTarget, pendingImport,
            importFeedback, EuroStage.Sketch,
        )
    }
}

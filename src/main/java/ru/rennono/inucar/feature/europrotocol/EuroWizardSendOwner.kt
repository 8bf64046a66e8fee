package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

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
    navigateTo(closeSchemePhotos,
        focus, state, path, choosesImportVehicle, importTarget, pendingImport,
        importFeedback, EuroStage.Sketch,
    )
}

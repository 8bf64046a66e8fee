/*
 * Turns the wizard's back-navigation handler into a no-argument function object. It holds the
 * wizard state, the exit and scheme-photo close callbacks, the focus manager and the screen's
 * mutable state holders. Each invoke passes all of them to goBack.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class EuroWizardBackAction(
    private val state: EuroWizardState,
    private val exit: () -> Unit,
    private val closeSchemePhotos: () -> Unit,
    private val focus: FocusManager,
    private val importDestinationState: MutableState<EuroImportDestination?>,
    private val restoreImportFocusState: MutableState<Boolean>,
    private val openedState: MutableState<Boolean>,
    private val cameraState: MutableState<EuroPhotoKind?>,
    private val previewState: MutableState<Boolean>,
    private val pathState: MutableState<EuroPath>,
    private val choosesImportVehicleState: MutableState<Boolean>,
    private val importTargetState: MutableState<EuroImportTarget?>,
    private val pendingImportState: MutableState<PendingEuroDriverImport?>,
    private val importFeedbackState: MutableState<EuroDriverImportFeedback?>,
) : () -> Unit {
    override fun invoke() {
        // The arguments follow the constructor's order. The MutableState holders themselves are
        // passed, not their values, so goBack works with whatever they contain when back is
        // triggered rather than what they held at construction.
        goBack(state, exit, closeSchemePhotos, focus, importDestinationState, restoreImportFocusState, openedState, cameraState, previewState, pathState, choosesImportVehicleState, importTargetState, pendingImportState, importFeedbackState)
    }
}

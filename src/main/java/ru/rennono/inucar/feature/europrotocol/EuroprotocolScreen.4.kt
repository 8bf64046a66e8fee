package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.ui.design.InUCarType

private fun launchEuroRetry(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    onRetry: (Any?) -> Unit,
    onDone: () -> Unit,
    lifecycle: Lifecycle,
    visit: EuroGuestVisit,
    flag: Boolean,
    busy: MutableState<Boolean>,
    store: EuroDraftStore,
    retrying: MutableState<Boolean>,
    failed: MutableState<Boolean>
): Unit {
    // This returns as soon as the coroutine is launched, and the retry routine finishes later in
    // scope.
    scope.launch {
        euroRetryRoutine(wizard, onRetry, onDone, lifecycle, visit, flag, busy, store, retrying, failed)
    }
    return Unit
}

fun edit(wizard: EuroWizardState, draft: EuroDraft, notice: EuroNotice) {
    wizard.edit(draft.updateNotice(notice))
}

internal fun shareInvite(context: Context, invite: EuroInvite, wizard: EuroWizardState): Unit {
    // A failed share sets the file-error status. A successful share leaves the current status
    // unchanged.
    if (!shareEuroText(context, invite.link)) {
        wizard.setStatus(ru.rennono.inucar.R.string.europrotocol_file_error)
    }
    return Unit
}

private fun onImportClick(
    manager: FocusManager,
    wizard: EuroWizardState,
    vehicles: List<Vehicle>,
    importFeedback: MutableState<EuroDriverImportFeedback>,
    importChooserOpen: MutableState<Boolean>,
    stopped: MutableState<Long>,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    onStart: () -> Unit,
    vehicleLoad: State<*>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    pendingImport: MutableState<*>,
    importError: MutableState<*>,
    scope: CoroutineScope,
    incidentId: String,
    onPick: (Any?, Any?, Any?) -> Unit,
    opened: MutableState<Boolean>
): Unit {
    // Focus, earlier import feedback and the wizard status are cleared first. This keeps a message
    // from an earlier attempt from showing during this one.
    manager.clearFocus()
    setImportFeedback(importFeedback, null)
    wizard.setStatus(null)
    val selection = beginEuroDriverImport(vehicles)
    // A Ready selection goes straight to its vehicle. A Choose selection only opens the chooser,
    // and nothing is imported until a vehicle is picked there.
    when (selection) {
        is EuroDriverImportSelection.Ready -> selectImportVehicle(
            wizard, importChooserOpen, stopped, visitActive, lifecycle, onStart, vehicleLoad, path,
            documentsUnlocked, pendingImport, importError, scope, incidentId, onPick, opened, importFeedback,
            selection.vehicle
        )
        is EuroDriverImportSelection.Choose -> setImportChooserOpen(importChooserOpen, true)
    }
    return Unit
}

fun changeSketch(
    wizard: EuroWizardState,
    flag: MutableState<Boolean>,
    incidentId: String,
    isCurrent: () -> Boolean,
    documentsUnlocked: MutableState<Boolean>,
    path: MutableState<EuroPath>,
    sketch: EuroSketch
) {
    val draft = wizard.draft
    // A sketch change is applied only while the flag is set, documents are unlocked, the wizard is
    // on the Sketch stage, a draft exists for this same incident and isCurrent() still holds.
    // Otherwise it is dropped without any status, so a late callback cannot write into another
    // incident's draft.
    if (flag.value && isDocumentsUnlocked(documentsUnlocked)
        && wizardPath(path).stage == EuroStage.Sketch && draft != null
        && draft.incidentID == incidentId && isCurrent()) {
        // Only the sketch field of the notice is replaced. Every other notice field keeps the
        // value from the draft read above.
        wizard.edit(draft.updateNotice(draft.notice.copy(sketch = sketch)))
    }
}

private fun launchEuroNoticeSave(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    onDone: () -> Unit
): Unit {
    scope.launch {
        euroNoticeRoutine(wizard, context, notice, onDone)
    }
    return Unit
}

private fun applyEuroVehicle(wizard: EuroWizardState, draft: EuroDraft, vehicle: Vehicle): Unit {
    // Only the vehicle id changes. The rest of the draft is kept as passed in.
    wizard.edit(draft.copy(vehicleId = vehicle.id))
    return Unit
}

private fun generateEuroPdf(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    draft: EuroDraft,
    archive: LocalAccidentArchive,
    pdf: EuroGeneratedPdf,
    vehicle: Vehicle,
    notice: EuroNotice,
    onDone: () -> Unit
): Unit {
    scope.launch {
        euroPdfRoutine(wizard, draft, archive, pdf, vehicle, notice, onDone)
    }
    return Unit
}

private fun saveEuroNotice(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    store: EuroDraftStore
): Unit {
    scope.launch {
        euroStoreRoutine(wizard, context, notice, store)
    }
    return Unit
}

private fun confirmEuroClose(
    draft: EuroDraft,
    wizard: EuroWizardState,
    scope: CoroutineScope,
    closeDialogOpen: MutableState<Boolean>,
    store: EuroDraftStore
): Unit {
    setCloseDialogOpen(closeDialogOpen, false)
    // Closing is refused while an owner invite is still attached, and the user is told to close
    // the session first. The dialog is dismissed in both cases.
    if (draft.ownerInvite != null) {
        wizard.setStatus(ru.rennono.inucar.R.string.europrotocol_close_session_first)
    } else {
        scope.launch {
            euroCloseRoutine(wizard, draft, store)
        }
    }
    return Unit
}

@Composable
private fun euroImportButtons(
    list: List<Vehicle>,
    wizard: EuroWizardState,
    scope: CoroutineScope,
    vehicleLoad: State<*>,
    onPick: (Any?, Any?, Any?) -> Unit,
    incidentId: String,
    visitActive: AtomicBoolean,
    opened: MutableState<Boolean>,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    target: EuroImportTarget,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    importFeedback: MutableState<EuroDriverImportFeedback>,
    pendingImport: MutableState<*>,
    importError: MutableState<*>
) {
    // If the target's vehicle is no longer in the list, the label is skipped, but both import
    // actions are still offered.
    val vehicle = list.firstOrNull { it.id == target.vehicleId }
    if (vehicle != null) {
        Text(euroImportLabel(vehicle), style = InUCarType.body)
    }
    val status = wizard.status
    val europrotocol_import_read_error = ru.rennono.inucar.R.string.europrotocol_import_read_error
    // Only the read-error status is shown here. Any other wizard status is left to other parts of
    // the screen.
    if (status != null && status == europrotocol_import_read_error) {
        EuroFeedback(ru.rennono.inucar.R.string.europrotocol_import_read_error)
    }
    val europrotocol_import_use_documents = ru.rennono.inucar.R.string.europrotocol_import_use_documents
    val onWithDocuments: () -> Unit = {
        importWithDocuments(target, scope, stopped, wizard, incidentId, vehicleLoad, onPick, visitActive, lifecycle,
            isCurrent, path, documentsUnlocked, opened, importFeedback, pendingImport, importError)
    }
    EuroAction(europrotocol_import_use_documents, action = onWithDocuments)
    val europrotocol_import_without_documents = ru.rennono.inucar.R.string.europrotocol_import_without_documents
    val onWithoutDocuments: () -> Unit = {
        importWithoutDocuments(target, scope, stopped, wizard, incidentId, vehicleLoad, onPick, visitActive, lifecycle,
            isCurrent, path, documentsUnlocked, opened, importFeedback, pendingImport, importError)
    }
    EuroAction(europrotocol_import_without_documents, false, false, onWithoutDocuments)
}

private fun importWithDocuments(
    target: EuroImportTarget,
    scope: CoroutineScope,
    stopped: MutableState<Long>,
    wizard: EuroWizardState,
    incidentId: String,
    vehicleLoad: State<*>,
    onPick: (Any?, Any?, Any?) -> Unit,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    opened: MutableState<Boolean>,
    importFeedback: MutableState<EuroDriverImportFeedback>,
    pendingImport: MutableState<*>,
    importError: MutableState<*>
): Unit {
    // This differs from importWithoutDocuments only in the final flag passed to prepareImport.
    prepareImport(scope, stopped, wizard, incidentId, vehicleLoad, onPick, visitActive, lifecycle, isCurrent,
        path, documentsUnlocked, opened, importFeedback, pendingImport, importError, target, true)
    return Unit
}

private fun importWithoutDocuments(
    target: EuroImportTarget,
    scope: CoroutineScope,
    stopped: MutableState<Long>,
    wizard: EuroWizardState,
    incidentId: String,
    vehicleLoad: State<*>,
    onPick: (Any?, Any?, Any?) -> Unit,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    opened: MutableState<Boolean>,
    importFeedback: MutableState<EuroDriverImportFeedback>,
    pendingImport: MutableState<*>,
    importError: MutableState<*>
): Unit {
    prepareImport(scope, stopped, wizard, incidentId, vehicleLoad, onPick, visitActive, lifecycle, isCurrent,
        path, documentsUnlocked, opened, importFeedback, pendingImport, importError, target, false)
    return Unit
}

private fun apply(
    onStart: () -> Unit,
    scope: CoroutineScope,
    wizard: EuroWizardState,
    pending: PendingEuroDriverImport,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    currentVehicleLoad: State<*>,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    importFeedback: MutableState<EuroDriverImportFeedback>,
    replace: Boolean
) {
    // onStart runs synchronously, before the coroutine is launched, so it always happens before
    // any part of the save.
    onStart()
    scope.launch {
        val europrotocol_save_error = ru.rennono.inucar.R.string.europrotocol_save_error
        // The save action is built inside the coroutine. The pending import and the replace choice
        // are captured exactly as they were passed in.
        val function = euroSaveAction(pending, replace, wizard, visitActive, lifecycle, isCurrent, currentVehicleLoad,
            opened, stopped, path, documentsUnlocked, importFeedback)
        wizard.perform(europrotocol_save_error, function)
    }
}

/*
 * Event handlers for the Europrotocol wizard screen. Each takes the screen's Compose state holders
 * and a coroutine scope, then either changes EuroWizardState directly or launches a suspend
 * routine on that scope: retrying the draft load, building the PDF, saving to the archive, saving
 * the notice, closing the draft, or applying an import. None of the launched work is awaited, so
 * results reach the screen only through the shared MutableState handles and wizard.status. Driver
 * import runs in stages: importDriverDetails picks a vehicle or opens the chooser,
 * euroImportButtons offers "with" or "without documents", both call prepareImport, and apply runs
 * EuroApplyImport under wizard.perform.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.Lifecycle
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Returns as soon as the coroutine is launched. Any outcome of euroWizardRetryLoad reaches the UI
 * only through the state handles passed along, such as documentsUnlocked and opened.
 */
internal fun retryDraftLoad(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    unlock: (suspend () -> EuroUnlockResult)?,
    isCurrent: () -> Boolean,
    lifecycle: Lifecycle,
    visit: EuroGuestVisit?,
    lockEnabled: Boolean,
    stopped: MutableState<Long>,
    store: EuroDraftStore,
    documentsUnlocked: MutableState<Boolean>,
    opened: MutableState<Boolean>
): Unit {
    scope.launch {
        euroWizardRetryLoad(wizard, unlock, isCurrent, lifecycle, visit, lockEnabled, stopped, store, documentsUnlocked, opened)
    }
    return Unit
}

/**
 * Builds the new notice from the draft passed in, not from wizard.draft, then hands the whole
 * updated draft to wizard.edit.
 */
fun edit(wizard: EuroWizardState, draft: EuroDraft, notice: EuroNotice) {
    wizard.edit(draft.updateNotice(notice))
}

/**
 * shareEuroText returning false sets the file error status. A successful share leaves the current
 * status untouched.
 */
internal fun shareInvite(context: Context, invite: EuroInvite, wizard: EuroWizardState): Unit {
    if (!shareEuroText(context, invite.link)) {
        wizard.status = ru.rennono.inucar.R.string.europrotocol_file_error
    }
    return Unit
}

internal fun importDriverDetails(
    manager: FocusManager,
    wizard: EuroWizardState,
    vehicles: List<Vehicle>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
    importChooserOpen: MutableState<Boolean>,
    stopped: MutableState<Long>,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    vehicleLoad: State<Result<List<Vehicle>>?>,
    opened: MutableState<Boolean>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    importTarget: MutableState<EuroImportTarget?>,
    scope: CoroutineScope,
    profileName: String,
    papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    pendingImport: MutableState<PendingEuroDriverImport?>
): Unit {
    // Focus, feedback and status are cleared before the selection, so messages from an earlier
    // attempt are not shown next to this one.
    manager.clearFocus()
    importFeedback.value = null
    wizard.status = null
    val selection = beginEuroDriverImport(vehicles)
    // Ready means beginEuroDriverImport settled on a single vehicle, so the import goes straight
    // on. Choose only opens the chooser, and the import waits for the user to pick a vehicle.
    when (selection) {
        is EuroDriverImportSelection.Ready -> selectImportVehicle(
            wizard, importChooserOpen, stopped, visitActive, lifecycle, isCurrent, vehicleLoad, opened, path,
            documentsUnlocked, importTarget, scope, profileName, papersForVehicle, pendingImport, importFeedback,
            selection.vehicle
        )
        is EuroDriverImportSelection.Choose -> importChooserOpen.value = true
    }
    return Unit
}

fun EuroWizardState.changeSketch(
    flag: MutableState<Boolean>,
    incidentId: String,
    isCurrent: () -> Boolean,
    opened: MutableState<Boolean>,
    path: MutableState<EuroPath>,
    sketch: EuroSketch
) {
    // The draft is read once into a local, so the null check, the incident check and the edit all
    // use the same snapshot even if wizard.draft changes in between.
    val draft = draft
    // A sketch change is applied only while the flag is set, the wizard is open, it is on the
    // Sketch stage, a draft exists for this same incident and isCurrent() still holds.
    // Otherwise it is dropped without any status, so a late callback cannot write into another
    // incident's draft.
    if (flag.value && isDocumentsUnlocked(opened)
        && path.value.stage == EuroStage.Sketch && draft != null
        && draft.incidentID == incidentId && isCurrent()) {
        // The one-argument call resolves to the receiver's own edit, not the three-argument
        // top-level edit above. The copy replaces only the sketch and keeps every other notice
        // field.
        edit(draft.updateNotice(draft.notice.copy(sketch = sketch)))
    }
}

/**
 * isCurrent is passed into the launched routine so it can check the screen state again after its
 * suspend work.
 */
internal fun generatePdf(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    isCurrent: () -> Boolean
): Unit {
    scope.launch {
        performFileErrorAction(wizard, context, notice, isCurrent)
    }
    return Unit
}

internal fun selectArchiveVehicle(wizard: EuroWizardState, draft: EuroDraft, vehicle: Vehicle): Unit {
    // Only the archive vehicle changes. The rest of the draft is kept as passed in.
    wizard.edit(draft.copy(archiveVehicleID = vehicle.id))
    return Unit
}

/**
 * The draft, PDF and vehicle are captured at click time and passed unchanged to saveArchiveAction,
 * which runs later on the scope.
 */
internal fun saveToDocuments(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    draft: EuroDraft,
    archive: LocalAccidentArchive,
    pdf: EuroGeneratedPdf,
    vehicle: Vehicle?,
    notice: EuroNotice,
    isCurrent: () -> Boolean
): Unit {
    scope.launch {
        saveArchiveAction(wizard, draft, archive, pdf, vehicle, notice, isCurrent)
    }
    return Unit
}

/**
 * The work runs in performEvidenceLoad on the scope with the given notice and store; this call
 * returns at once.
 */
internal fun saveEuroNotice(
    scope: CoroutineScope,
    wizard: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    store: EuroDraftStore
): Unit {
    scope.launch {
        performEvidenceLoad(wizard, context, notice, store)
    }
    return Unit
}

internal fun confirmEuroClose(
    draft: EuroDraft,
    wizard: EuroWizardState,
    scope: CoroutineScope,
    closeDialogOpen: MutableState<Boolean>,
    store: EuroDraftStore
): Unit {
    // The dialog is dismissed in both branches, including when the close is refused.
    closeDialogOpen.value = false
    // A draft with an owner invite cannot be closed here. The user gets a status asking to close
    // the session first, and the store is not touched.
    if (draft.ownerInvite != null) {
        wizard.status = ru.rennono.inucar.R.string.europrotocol_close_session_first
    } else {
        scope.launch {
            euroCloseRoutine(wizard, draft, store)
        }
    }
    return Unit
}

/**
 * Runs inside perform with the save error message, so a failure in the commit or in photo removal
 * is reported through that message.
 */
private suspend fun euroCloseRoutine(state: EuroWizardState, draft: EuroDraft, store: EuroDraftStore) {
    state.perform(ru.rennono.inucar.R.string.europrotocol_save_error) {
        // Commit a fresh draft, then drop the photos of the previous one
        state.commit(draft.fresh())
        // Photo removal is on euroDisk and comes after the commit. If the commit fails, the old
        // draft's photos stay in the store. The ids come from the draft captured before the
        // commit.
        withContext(euroDisk) {
            draft.notice.photos.forEach { store.removePhoto(it.id) }
        }
    }
}

@Composable
internal fun euroImportButtons(
    list: List<Vehicle>,
    wizard: EuroWizardState,
    scope: CoroutineScope,
    vehicleLoad: State<Result<List<Vehicle>>?>,
    papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    profileName: String,
    visitActive: AtomicBoolean,
    path: MutableState<EuroPath>,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    target: EuroImportTarget,
    importTarget: MutableState<EuroImportTarget?>,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    documentsUnlocked: MutableState<Boolean>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>
) {
    // If the target's vehicleId is not in the list, no label is drawn, but both import buttons are
    // still shown.
    val vehicle = list.firstOrNull { it.id == target.vehicleId }
    if (vehicle != null) {
        Text(vehicle.euroImportLabel(), style = InUCarType.body)
    }
    val status = wizard.status
    val europrotocol_import_read_error = ru.rennono.inucar.R.string.europrotocol_import_read_error
    // Only the import read error is rendered here as feedback. Any other status value is ignored
    // by this composable.
    if (status != null && status == europrotocol_import_read_error) {
        EuroFeedback(ru.rennono.inucar.R.string.europrotocol_import_read_error)
    }
    val europrotocol_import_use_documents = ru.rennono.inucar.R.string.europrotocol_import_use_documents
    // The lambda captures the current state handles, so a click calls prepareImport with the
    // values the screen holds at that moment.
    val onWithDocuments: () -> Unit = {
        importWithDocuments(target, scope, importTarget, wizard, profileName, vehicleLoad, papersForVehicle, visitActive, lifecycle,
            isCurrent, opened, stopped, path, documentsUnlocked, pendingImport, importFeedback)
    }
    EuroAction(europrotocol_import_use_documents, action = onWithDocuments)
    val europrotocol_import_without_documents = ru.rennono.inucar.R.string.europrotocol_import_without_documents
    val onWithoutDocuments: () -> Unit = {
        importWithoutDocuments(target, scope, importTarget, wizard, profileName, vehicleLoad, papersForVehicle, visitActive, lifecycle,
            isCurrent, opened, stopped, path, documentsUnlocked, pendingImport, importFeedback)
    }
    EuroAction(europrotocol_import_without_documents, false, false, onWithoutDocuments)
}

private fun importWithDocuments(
    target: EuroImportTarget,
    scope: CoroutineScope,
    importTarget: MutableState<EuroImportTarget?>,
    wizard: EuroWizardState,
    profileName: String,
    vehicleLoad: State<Result<List<Vehicle>>?>,
    papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>
): Unit {
    // The last argument true selects the import that uses the vehicle's documents.
    prepareImport(scope, importTarget, wizard, profileName, vehicleLoad, papersForVehicle, visitActive, lifecycle, isCurrent,
        opened, stopped, path, documentsUnlocked, pendingImport, importFeedback, target, true)
    return Unit
}

private fun importWithoutDocuments(
    target: EuroImportTarget,
    scope: CoroutineScope,
    importTarget: MutableState<EuroImportTarget?>,
    wizard: EuroWizardState,
    profileName: String,
    vehicleLoad: State<Result<List<Vehicle>>?>,
    papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>
): Unit {
    // The last argument false asks prepareImport for the import without documents. Every other
    // argument is the same as in importWithDocuments.
    prepareImport(scope, importTarget, wizard, profileName, vehicleLoad, papersForVehicle, visitActive, lifecycle, isCurrent,
        opened, stopped, path, documentsUnlocked, pendingImport, importFeedback, target, false)
    return Unit
}

internal fun apply(
    onStart: () -> Unit,
    scope: CoroutineScope,
    wizard: EuroWizardState,
    pending: PendingEuroDriverImport,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    currentVehicleLoad: State<Result<List<Vehicle>>?>,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
    replace: Boolean
) {
    // onStart runs synchronously on the caller before any coroutine starts, so its effects are
    // visible before EuroApplyImport runs.
    onStart()
    scope.launch {
        // EuroApplyImport runs under perform with the save error message. replace is forwarded
        // unchanged and decides how the pending import is applied.
        wizard.perform(ru.rennono.inucar.R.string.europrotocol_save_error, EuroApplyImport(pending, replace, wizard, visitActive, lifecycle, isCurrent, currentVehicleLoad,
            opened, stopped, path, documentsUnlocked, importFeedback))
    }
}

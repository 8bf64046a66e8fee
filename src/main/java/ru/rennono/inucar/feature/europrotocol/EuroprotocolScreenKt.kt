/*
 * Runs the driver-import flow of the europrotocol wizard and the invite network requests.
 * selectImportVehicle builds an EuroImportTarget from the chosen vehicle, the draft's incident and
 * the stopped value. It then either stores that target in importTarget or passes it to
 * prepareImport, which launches prepareEuroImport inside state.perform. applyImport merges a
 * pending import's candidate into the draft, commits it and shows feedback, but only while the
 * import is still current. request runs an invite operation on the IO dispatcher and checks
 * currency and the B-side claim deadline both before and after the call.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle

internal suspend fun applyImport(
    state: EuroWizardState,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    currentVehicleLoad: State<Result<List<Vehicle>>?>,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
    pendingImport: PendingEuroDriverImport,
    replaceDriver: Boolean
) {
    // Without a draft there is nothing to import into, so the function returns quietly.
    val draft = state.draft ?: return
    // A null outcome from candidate.apply ends the import with no commit and no feedback.
    val outcome = pendingImport.candidate.apply(draft.notice, replaceDriver) ?: return
    val imported = draft.withDriverImport(outcome)
    // This is a lambda so it is evaluated again at commit time and before feedback, after any
    // suspension in between. An import that uses documents also needs the documents unlock to
    // still hold.
    val importCurrent = { isImportCurrent(visitActive, lifecycle, state, isCurrent, currentVehicleLoad, opened, stopped, path, pendingImport.target) &&
        (!pendingImport.usesDocuments || isDocumentsUnlocked(documentsUnlocked)) }
    // Feedback is shown only while the import is still current.
    if (imported != draft) {
        // The write is skipped when the import left the draft unchanged, but feedback can still be
        // shown.
        state.commit(imported, importCurrent)
    }
    if (importCurrent()) {
        importFeedback.value = outcome.feedback
    }
}

internal fun prepareImport(
    scope: CoroutineScope,
    importTarget: MutableState<EuroImportTarget?>,
    state: EuroWizardState,
    profileName: String,
    currentVehicleLoad: State<Result<List<Vehicle>>?>,
    papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
    target: EuroImportTarget,
    usesDocuments: Boolean
) {
    // importTarget is cleared synchronously, before the launched work runs.
    importTarget.value = null
    scope.launch {
        // The launch returns at once, and failures during preparation are reported through
        // state.perform with the save-error string.
        state.perform(
            R.string.europrotocol_save_error,
            {
              prepareEuroImport(
                state,
                usesDocuments,
                profileName,
                target,
                currentVehicleLoad,
                papersForVehicle,
                visitActive,
                lifecycle,
                isCurrent,
                opened,
                stopped,
                path,
                documentsUnlocked,
                importTarget,
                pendingImport,
                importFeedback
              )
            }
        )
    }
}

internal fun selectImportVehicle(
    state: EuroWizardState,
    dialogOpen: MutableState<Boolean>,
    stopped: MutableState<Long>,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isCurrent: () -> Boolean,
    currentVehicleLoad: State<Result<List<Vehicle>>?>,
    opened: MutableState<Boolean>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    importTarget: MutableState<EuroImportTarget?>,
    scope: CoroutineScope,
    profileName: String,
    papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
    plate: Vehicle?
) {
    // The dialog is closed first, so it closes even when the selection is dropped below.
    dialogOpen.value = false
    val draft = state.draft ?: return
    // plate is null when no vehicle was chosen, which gives a null vehicle id in the target.
    val target = EuroImportTarget(plate?.id, draft.incidentID, stopped.value)
    if (!isImportCurrent(visitActive, lifecycle, state, isCurrent, currentVehicleLoad, opened, stopped, path, target)) return
    // With documents unlocked only the target is set; otherwise the import is prepared right away.
    if (!isDocumentsUnlocked(documentsUnlocked)) {
        // Passing false for usesDocuments means this path never requires the documents unlock.
        prepareImport(scope, importTarget, state, profileName, currentVehicleLoad, papersForVehicle, visitActive, lifecycle, isCurrent, opened, stopped, path, documentsUnlocked, pendingImport, importFeedback, target, false)
        return
    }
    importTarget.value = target
}

internal fun goOnline(scope: CoroutineScope, state: EuroWizardState, work: suspend () -> Unit) {
    // Failures in work are reported with the offline-invite message.
    scope.launch { state.perform(R.string.europrotocol_invite_offline, work) }
}

internal suspend fun EuroWizardState.request(
    isCurrent: () -> Boolean,
    api: EuroInviteApi,
    operation: EuroOperation,
    invite: EuroInvite,
    driver: EuroDriver? = null
): EuroParts {
    // The deadline is read once, before the thread switch, so both checks compare against the same
    // value.
    val claimExpiresAt = guest?.expiresAt
    return withContext(Dispatchers.IO) {
        // This throws IllegalStateException if the state is no longer current, before any network
        // call is made.
        check(isCurrent())
        // A B-side invite without a stored deadline, or past it, counts as expired.
        if (invite.role == EuroRole.B && (claimExpiresAt == null || !Instant.now().isBefore(claimExpiresAt))) throw EuroInviteExpired()
        val response = api.perform(operation, invite, driver)
        // Refuse a response that arrives after the deadline has passed.
        check(isCurrent())
        // A missing deadline was already rejected before the call. For a deadline of 12:00:00 and
        // a response at exactly 12:00:00, isBefore is false, so the invite counts as expired.
        if (invite.role == EuroRole.B && claimExpiresAt != null && !Instant.now().isBefore(claimExpiresAt)) throw EuroInviteExpired()
        response
    }
}

/*
 * Guards and state transitions for the europrotocol wizard screen, working on Compose state
 * holders that the caller owns and passes in. The stopped counter links them: resetWizardOnLock
 * increments it, loadWizard snapshots it before loading and checks it afterwards, and
 * isImportCurrent matches it against an import target's foreground value, so work that started
 * before a lock is treated as stale. navigateTo and goBack change the wizard path and clear
 * pending import state at the same time. The two predicates let async results (PDF bytes, driver
 * imports) be applied only while the screen is still in the same situation.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle

// Single-threaded IO dispatcher so draft reads and writes never overlap.

internal fun isDocumentsUnlocked(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * True only while the opened wizard is on Review with no confirm dialog, the caller is current and
 * the lifecycle is at least STARTED. The bytes must be the same array instance (===) as the
 * current PDF or evidence. A regenerated array with equal content therefore counts as stale.
 */
internal fun isCurrentPdfBytes(
    isCurrent: () -> Boolean,
    lifecycle: Lifecycle,
    state: EuroWizardState,
    opened: MutableState<Boolean>,
    path: MutableState<EuroPath>,
    confirmShown: MutableState<Boolean>,
    bytes: ByteArray,
): Boolean = opened.value &&
    path.value.stage == EuroStage.Review &&
    !confirmShown.value &&
    isCurrent() &&
    lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
    (bytes === state.pdf?.bytes || bytes === state.evidence)

internal fun resetWizardOnLock(
    enabled: Boolean,
    state: EuroWizardState,
    stopped: MutableState<Long>,
    pickerShown: MutableState<Boolean>,
    importTarget: MutableState<EuroImportTarget?>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    opened: MutableState<Boolean>,
    confirmShown: MutableState<Boolean>,
    cameraShown: MutableState<Boolean>,
    addressShown: MutableState<Boolean>,
    photoDialogShown: MutableState<Boolean>,
    feedback: MutableState<EuroDriverImportFeedback?>,
    documentsUnlocked: MutableState<Boolean>,
) {
    // Incrementing the counter invalidates any load or import that captured the earlier value.
    stopped.value++
    pickerShown.value = false
    importTarget.value = null
    pendingImport.value = null
    // The picker and pending import are cleared on every call. Dialogs are closed and the wizard
    // relocked only when enabled is true and the wizard is open. With enabled false, only the
    // counter and import state change.
    if (enabled && opened.value) {
        opened.value = false
        confirmShown.value = false
        cameraShown.value = false
        addressShown.value = false
        photoDialogShown.value = false
        feedback.value = null
        documentsUnlocked.value = false
        state.status = R.string.europrotocol_locked
    }
}

internal fun navigateTo(
    onSketchLeave: (() -> Unit)?,
    focusManager: FocusManager,
    state: EuroWizardState,
    path: MutableState<EuroPath>,
    importPickerShown: MutableState<Boolean>,
    importTarget: MutableState<EuroImportTarget?>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    feedback: MutableState<EuroDriverImportFeedback?>,
    stage: EuroStage,
) {
    // Choosing the current stage is a no-op, so focus and import state stay as they are.
    if (path.value.stage == stage) return
    // The sketch callback runs while the path still shows Sketch as the stage being left.
    if (path.value.stage == EuroStage.Sketch) onSketchLeave?.invoke()
    focusManager.clearFocus()
    path.value = path.value.go(stage)
    importPickerShown.value = false
    importTarget.value = null
    pendingImport.value = null
    feedback.value = null
    state.status = null
}

private fun closeImportDestination(
    destination: MutableState<EuroImportDestination?>,
    declined: MutableState<Boolean>,
) {
    destination.value = null
    declined.value = true
}

internal fun goBack(
    state: EuroWizardState,
    onBack: () -> Unit,
    onSketchBack: (() -> Unit)?,
    focusManager: FocusManager,
    importDestination: MutableState<EuroImportDestination?>,
    declined: MutableState<Boolean>,
    opened: MutableState<Boolean>,
    photoKind: MutableState<EuroPhotoKind?>,
    confirmShown: MutableState<Boolean>,
    path: MutableState<EuroPath>,
    pickerShown: MutableState<Boolean>,
    importTarget: MutableState<EuroImportTarget?>,
    pendingImport: MutableState<PendingEuroDriverImport?>,
    feedback: MutableState<EuroDriverImportFeedback?>,
) {
    // Back is ignored while an operation is in progress.
    if (state.working) return
    // Checks run in order: import destination, then leaving when the wizard is closed and no photo
    // is picked, then confirm dialog, photo, history, and finally leaving the screen. Each step
    // handles one back press.
    if (importDestination.value != null) {
        closeImportDestination(importDestination, declined)
        return
    }
    if (!opened.value && photoKind.value == null) {
        onBack()
        return
    }
    if (confirmShown.value) {
        confirmShown.value = false
        return
    }
    if (photoKind.value != null) {
        photoKind.value = null
        return
    }
    if (path.value.history.isNotEmpty()) {
        if (path.value.stage == EuroStage.Sketch) onSketchBack?.invoke()
        focusManager.clearFocus()
        path.value = path.value.back()
        pickerShown.value = false
        importTarget.value = null
        pendingImport.value = null
        feedback.value = null
        state.status = null
        return
    }
    onBack()
}

internal suspend fun loadWizard(
    state: EuroWizardState,
    unlockLocalData: (suspend () -> EuroUnlockResult)?,
    isCurrent: () -> Boolean,
    lifecycle: Lifecycle,
    persisted: EuroGuestVisit?,
    authorizationRequired: Boolean,
    stopped: MutableState<Long>,
    store: EuroDraftStore,
    localIdentityAuthorized: MutableState<Boolean>,
    opened: MutableState<Boolean>,
) {
    // The body runs inside perform, which receives open_error as its error message.
    state.perform(R.string.europrotocol_open_error) {
        val authentication = unlockLocalData?.invoke()
        // A cancelled unlock leaves the wizard locked and skips loading.
        if (authentication == EuroUnlockResult.Cancelled) {
            state.status = R.string.europrotocol_locked
            return@perform
        }
        if (!isCurrent()) return@perform
        // Suspends until the screen is at least STARTED, so the counter is read while in the
        // foreground.
        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.STARTED) }
        // A stop while loading changes this counter and keeps the wizard locked.
        val entry = stopped.value
        // An existing in-memory draft is kept. A persisted guest visit takes precedence over the
        // stored draft.
        if (state.draft == null) {
            if (persisted != null) {
                val guest = withContext(euroDisk) { GuestOpener(isCurrent, store, persisted)() }
                if (!isCurrent()) return@perform
                state.initialize(guest)
            } else {
                val draft = withContext(euroDisk) { StoredDraftLoader(isCurrent, store)() }
                if (!isCurrent()) return@perform
                state.initialize(draft)
            }
        }
        // The entry value differs only if a lock bumped the counter during loading.
        if (authorizationRequired && entry != stopped.value) {
            state.status = R.string.europrotocol_locked
        } else {
            // When authorization is required, a null unlock callback leaves authentication null
            // and authorization false.
            localIdentityAuthorized.value = !authorizationRequired ||
                    authentication == EuroUnlockResult.Unlocked
            opened.value = true
        }
    }
}

/**
 * Yields false when vehicles are not loaded or failed to load. Otherwise every condition must
 * hold, including the stage being A, the foreground counter being unchanged and the draft's
 * incident matching the target's incident.
 */
internal fun isImportCurrent(
    active: AtomicBoolean,
    lifecycle: Lifecycle,
    state: EuroWizardState,
    isCurrent: () -> Boolean,
    vehicles: State<Result<List<Vehicle>>?>,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    target: EuroImportTarget,
): Boolean = vehicles.value?.getOrNull()?.let { list ->
    // Without a vehicle id the target is only valid while no loaded vehicle has an id.
    (target.vehicleId?.let { value -> list.any { it.id == value } }
        ?: list.all { it.id.isBlank() }) &&
        active.get() && opened.value && stopped.value == target.foreground &&
        path.value.stage == EuroStage.A &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
        state.draft?.incidentID == target.incidentId &&
        isCurrent()
} ?: false

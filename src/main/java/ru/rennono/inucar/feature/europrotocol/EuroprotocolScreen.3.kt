/*
 * Draws the body of the europrotocol wizard for the current stage: a title block, status and
 * save-error messages, a loading indicator, and then either the camera or the form and buttons of
 * one stage. Control runs top to bottom with early returns. A guest closure stops everything, a
 * missing draft stops after the messages, and an active capture shows only the camera. The stage
 * forms are chosen by a `when` over `viewState.value.stage`. Button handlers write into
 * `MutableState` holders supplied by the caller, such as `captureKind`, `twoPhones`,
 * `confirmEndInvite`, `confirmReset`, `previewOpen` and `importDestination`. Every stage change
 * goes through `navigateTo` with the same set of focus and import holders, so each transition can
 * reset or carry that state in one place.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Content of the europrotocol wizard: the title, the status messages and the form and
 * actions of the current stage.
 */
@Composable
internal fun EuroWizardContent(
    state: EuroWizardState,
    draft: EuroDraft?,
    capturing: EuroPhotoKind?,
    store: EuroDraftStore,
    captureKind: MutableState<EuroPhotoKind?>,
    onCameraRunning: (Boolean) -> Unit,
    viewState: MutableState<EuroPath>,
    onStageChange: () -> Unit,
    manager: FocusManager,
    context: Context,
    guestForm: EuroPastedGuestForm?,
    twoPhones: MutableState<Boolean>,
    onGuide: (() -> Unit)?,
    scope: CoroutineScope,
    onSaved: () -> Boolean,
    api: EuroInviteApi,
    scanner: EuroDocumentScanner?,
    exchange: EuroExchange,
    sketchEditor: (@Composable (EuroSketch, (EuroSketch) -> Unit) -> Unit)?,
    feedback: HapticFeedback,
    pdf: EuroGeneratedPdf?,
    save: EuroPdfSave,
    vehiclesResult: Result<List<Vehicle>>?,
    onRetryVehicles: () -> Unit,
    vehicles: List<Vehicle>,
    archive: LocalAccidentArchive,
    onRestored: (suspend () -> EuroUnlockResult)?,
    lifecycle: Lifecycle,
    visit: EuroGuestVisit?,
    guest: Boolean,
    loadRequest: MutableState<Long>,
    loaded: MutableState<Boolean>,
    saveEpoch: MutableState<Boolean>,
    focusPending: MutableState<Boolean>,
    keyboardFocusState: MutableState<EuroImportTarget?>,
    stageChanged: MutableState<PendingEuroDriverImport?>,
    importFeedback: MutableState<EuroDriverImportFeedback?>,
    confirmEndInvite: MutableState<Boolean>,
    confirmReset: MutableState<Boolean>,
    restoreImportFocus: MutableState<Boolean>,
    latestDraft: State<Result<List<Vehicle>>?>,
    importRunning: AtomicBoolean,
    importDocument: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    accountID: String,
    wiring: WiringScope?,
    importDestination: MutableState<EuroImportDestination?>,
    restorePreviewFocus: MutableState<Boolean>,
    previewOpen: MutableState<Boolean>,
) {
    // Computed once so that the title and the subtitle agree on whether the wizard is at its first
    // stage.
    val start = viewState.value.stage == EuroStage.Start
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // While a photo is being taken, the title shows the photo kind's label instead of the
        // stage title. For example, a non-null `capturing` gives `capturing.label`.
        EuroTitle(if (capturing == null) viewState.value.stage.title else capturing.label, start)
        if (start) {
            Text(
                stringResource(R.string.europrotocol_b_subtitle),
                color = InUCarPalette.secondaryText,
                style = InUCarType.body,
            )
        }
    }
    // A guest closure replaces the whole body. Only its label is shown, and the function returns
    // before any status, loading indicator or form is emitted.
    state.guestClosure?.let { closure ->
        EuroFeedback(closure.label)
        return
    }
    // Retry is offered only when no draft is loaded and nothing is running. It calls
    // `retryDraftLoad` with the load holders `loadRequest`, `loaded` and `saveEpoch`. When a draft
    // exists or work is in progress, the status is shown without a button.
    state.status?.let { status ->
        EuroFeedback(
            status,
            if (draft == null && !state.working) {
                // The retry lambda captures the current `scope`, `store` and callbacks, so it
                // reloads with the values of the composition that drew it.
                euroRetry {
                    retryDraftLoad(scope, state, onRestored, onSaved, lifecycle, visit, guest, loadRequest, store, loaded, saveEpoch)
                }
            } else {
                null
            },
        )
    }
    // A save failure is reported apart from `status`, so both can be visible at once. Its retry is
    // withheld while `working`, which keeps this button from starting a second save during one
    // already running.
    if (state.saveFailed) {
        EuroFeedback(
            R.string.europrotocol_save_error,
            if (!state.working) euroRetry(state::retrySave) else null,
        )
    }
    // The spinner shows while work runs, or while the draft is still missing and no message
    // explains why. For example, a null draft with a load-failure status shows only the feedback
    // and its retry, with no spinner.
    if (state.working || (draft == null && state.status == null)) {
        EuroLoading()
    }
    // Everything after this point reads `draft` fields. Without a draft, the title, the messages
    // and possibly the spinner are all that remain.
    if (draft == null) {
        return
    }
    // The camera takes the place of every stage form. Cancel clears `captureKind`, errors are
    // written to `status`, and a finished shot is saved under the kind being captured.
    if (capturing != null) {
        EuroCamera(
            store.directory,
            { captureKind.value = null },
            { state.status = it },
            onCameraRunning,
            { file, takenAt, fixes ->
                state.saveCapture(capturing, file, takenAt, fixes)
                // `saveCapture` has already received `capturing` before the holder is cleared.
                // Clearing it makes the next composition fall through to the stage form again.
                captureKind.value = null
            },
        )
        // Returning here keeps the stage `when` from drawing a form under the camera.
        return
    }
    val notice = draft.notice
    // `working` is read once so that every button in this pass sees the same value. `enabled` is
    // its negation and is used by most actions.
    val working = state.working
    val enabled = !working
    // Each branch draws one stage. Forward and backward moves pass the target stage to
    // `navigateTo`, together with the same focus, keyboard, import and stage-change holders.
    when (viewState.value.stage) {
        // Start and Conditions share one conditions form. Its two callbacks lead to Official or to
        // Modes, and edits go through `edit` with the whole new notice.
        EuroStage.Start, EuroStage.Conditions -> {
            EuroConditionsForm(
                notice,
                enabled,
                { edit(state, draft, it) },
                {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Official)
                },
                {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Modes)
                },
            )
            // Pasting reads only the first item of the primary clip. A missing clipboard service,
            // an empty clip or zero items all give a null item.
            EuroPasteInvitation(enabled) {
                // The invitation link may be copied as text or as a URI.
                val item = context.getSystemService(ClipboardManager::class.java)
                    ?.primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                // Item text is preferred. The URI form is used only when the item has no text.
                val text = item?.text ?: item?.uri?.toString()
                // `EuroInvite.guest` turns the pasted string into an invite, and a null result
                // means it was rejected.
                val invite = text?.toString()?.let { EuroInvite.guest(it) }
                // A valid invite clears any old status and sets a guest visit on `guestForm`. If
                // `guestForm` is null, only the status is cleared.
                if (invite != null) {
                    state.status = null
                    guestForm?.visit = EuroGuestVisit(invite)
                } else {
                    // An empty clipboard and an unparseable string end here alike, with the
                    // invalid-invite message.
                    state.status = R.string.europrotocol_invite_invalid
                }
            }
            // Reopening an existing owner invite forces two-phone mode before moving to the Invite
            // stage.
            if (draft.ownerInvite != null) {
                EuroTextAction(R.string.europrotocol_invite_open, enabled) {
                    twoPhones.value = true
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Invite)
                }
            }
            // The guide link appears only when the caller supplies a handler.
            if (onGuide != null) {
                EuroTextAction(R.string.europrotocol_guide, enabled, onGuide)
            }
        }

        // The Official stage draws only its conditions form, with no navigation buttons in this
        // branch.
        EuroStage.Official -> EuroOfficialForm(notice.conditions, enabled)

        // Modes sets `twoPhones` before navigating. Later branches such as Location, A and Review
        // use that flag to pick their buttons.
        EuroStage.Modes -> {
            EuroUndisputedLimits(notice.conditions)
            EuroAction(R.string.europrotocol_single_phone, enabled) {
                twoPhones.value = false
                navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Location)
            }
            EuroAction(R.string.europrotocol_two_phones, enabled, false) {
                twoPhones.value = true
                navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Invite)
            }
            EuroSupportingText(R.string.europrotocol_offline)
        }

        EuroStage.Invite -> {
            val ownerInvite = draft.ownerInvite
            // An owner invite that exists but is not yet published falls into the else branch.
            // There, "create" commits the existing invite again and a close action is offered.
            if (ownerInvite != null && draft.invitePublished) {
                // The QR view encodes only `ownerInvite.link`.
                EuroInviteQrView(ownerInvite.link)
                EuroAction(R.string.europrotocol_invite_share, enabled, false) {
                    shareInvite(context, ownerInvite, state)
                }
                Text(stringResource(R.string.europrotocol_invite_install))
                EuroAction(R.string.europrotocol_invite_fill, enabled) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Location)
                }
                EuroAction(R.string.europrotocol_invite_end, enabled, false) {
                    // Ending an invite only raises a confirmation flag. The caller acts on
                    // `confirmEndInvite`.
                    confirmEndInvite.value = true
                }
            } else {
                Text(stringResource(R.string.europrotocol_invite_lifetime))
                EuroAction(R.string.europrotocol_invite_create, enabled) {
                    // The commit runs inside `goOnline` with `ownerInvite`, which may be null when
                    // no invite exists yet.
                    goOnline(scope, state) {
                        state.commitInvite(ownerInvite, draft, onSaved, api)
                    }
                }
                EuroAction(R.string.europrotocol_invite_single, enabled, false) {
                    twoPhones.value = false
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Location)
                }
                if (ownerInvite != null) {
                    EuroAction(R.string.europrotocol_invite_close, enabled, false) {
                        confirmEndInvite.value = true
                    }
                }
            }
        }

        EuroStage.Location -> {
            // A shortcut to Review is offered only in single-phone mode when the notice already
            // reports it can print.
            if (notice.canPrint && !twoPhones.value) {
                EuroAction(R.string.europrotocol_review_next, enabled, false) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Review)
                }
            }
            // Each field copies the notice captured in this composition, changes one field, and
            // hands the whole notice to `edit`.
            EuroInput(R.string.europrotocol_street, notice.location) {
                edit(state, draft, notice.copy(location = it))
            }
            EuroIncidentTime(notice) {
                edit(state, draft, notice.copy(occurredAt = it))
            }
            EuroInput(R.string.europrotocol_witnesses, notice.witnesses, true) {
                edit(state, draft, notice.copy(witnesses = it))
            }
            EuroAction(R.string.europrotocol_complete_a, enabled) {
                navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.A)
            }
            // Reset is hidden in two-phone mode and only raises the `confirmReset` flag.
            if (!twoPhones.value) {
                EuroAction(R.string.europrotocol_reset, enabled, false) {
                    confirmReset.value = true
                }
            }
        }

        // Driver A's form takes an extra slot holding the vehicle-import controls. The second
        // argument is true only when `disagreement` is explicitly true, not when it is null.
        EuroStage.A -> {
            EuroDriverForm(
                notice.a,
                notice.conditions.disagreement == true,
                scanner,
                {
                    // A vehicle-load spinner shows only when no result has arrived and the wizard
                    // is idle. A failed result shows a retry through `onRetryVehicles`.
                    if (vehiclesResult == null && enabled) {
                        EuroLoading()
                    } else if (vehiclesResult != null && vehiclesResult.isFailure) {
                        EuroVehicleLoadError(onRetryVehicles)
                    }
                    // Import is possible only while idle and after vehicles loaded successfully. A
                    // null or failed result disables the button.
                    val canImport = enabled && vehiclesResult != null && vehiclesResult.isSuccess
                    // The requester is remembered so that focus restoration targets the same
                    // button across recompositions.
                    val requester = remember { FocusRequester() }
                    // Focus returns to the import button only when a restore is pending and import
                    // is possible. The callback clears the flag so the restore happens once.
                    EuroRestoreKeyboardFocus(requester, restoreImportFocus.value && canImport) {
                        restoreImportFocus.value = false
                    }
                    EuroButton(
                        R.string.europrotocol_import_details,
                        InUCarButtonStyle.Text,
                        canImport,
                        Modifier.focusRequester(requester),
                    ) {
                        // The import receives every shared holder plus `importRunning`, so its
                        // progress, feedback, save epoch and stage-change state are visible to the
                        // rest of the wizard.
                        importDriverDetails(
                            manager, state, vehicles, importFeedback, focusPending, loadRequest, importRunning,
                            lifecycle, onSaved, latestDraft, saveEpoch, viewState, loaded, keyboardFocusState,
                            scope, accountID, importDocument, stageChanged,
                        )
                    }
                    // The destination links are offered only when `wiring` is present. Each link
                    // only records the chosen destination in `importDestination`.
                    importFeedback.value?.let { result ->
                        EuroImportFeedback(
                            result,
                            if (wiring == null) null else {
                                { importDestination.value = EuroImportDestination.Garage }
                            },
                            if (wiring == null) null else {
                                { importDestination.value = EuroImportDestination.Documents }
                            },
                        )
                    }
                },
            ) { driver ->
                if (notice.a != driver && enabled) {
                    // Editing driver A clears stale import feedback. Edits that leave the driver
                    // unchanged, or arrive while working, are ignored.
                    importFeedback.value = null
                    edit(state, draft, notice.copy(a = driver))
                }
            }
            val ownerInvite = draft.ownerInvite
            // In two-phone mode with an owner invite, driver B is filled on the other phone. This
            // mode therefore offers send or skip straight to Sketch instead of the B stage.
            if (twoPhones.value && ownerInvite != null) {
                // Sending needs driver A to be `ready` as well as idle.
                EuroAction(R.string.europrotocol_invite_send, !working && notice.a.ready) {
                    goOnline(scope, state) {
                        sendOwnerThenSketch(
                            exchange, draft, onStageChange, manager, state, viewState,
                            focusPending, keyboardFocusState, stageChanged, importFeedback,
                        )
                    }
                }
                EuroAction(R.string.europrotocol_invite_no_send, enabled, false) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Sketch)
                }
            } else {
                EuroAction(R.string.europrotocol_complete_b, enabled) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.B)
                }
            }
        }

        EuroStage.B -> {
            // Driver B edits go to `edit` without the equality and `enabled` checks applied to
            // driver A.
            EuroDriverForm(notice.b, notice.conditions.disagreement == true, scanner) {
                edit(state, draft, notice.copy(b = it))
            }
            EuroAction(R.string.europrotocol_draw, enabled) {
                navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Sketch)
            }
        }

        EuroStage.Sketch -> {
            // Tells pending sketch saves whether the sketch stage is still shown.
            val sketchActive = remember { mutableStateOf(true) }
            // The incident ID is read at composition and handed to the change handlers, so their
            // saves are tied to the draft shown when the stage opened.
            val incidentID = draft.incidentID
            // The `Unit` key runs this once per entry into the Sketch branch. Disposal flips
            // `sketchActive` to false when the stage leaves composition, so late save results can
            // tell the sketch is no longer shown.
            DisposableEffect(Unit) {
                onDispose { sketchActive.value = false }
            }
            if (sketchEditor != null) {
                // The supplied editor is drawn only when the caller provides one.
                sketchEditor(notice.sketch, EuroSketchChangeHandler(state, sketchActive, incidentID, onSaved, saveEpoch, viewState))
            }
            EuroSketchEditor(notice.sketch, EuroSketchChangeHandlerAlt(state, sketchActive, incidentID, onSaved, saveEpoch, viewState))
            EuroAction(R.string.europrotocol_photos_next, enabled) {
                navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Photos)
            }
        }

        EuroStage.Photos -> {
            EuroPhotos(
                notice,
                store,
                { kind ->
                    if (enabled) {
                        feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                        state.status = null
                        captureKind.value = kind
                    }
                },
            ) {
                // Both photo actions ignore taps while working and give haptic feedback before
                // acting.
                if (enabled) {
                    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Review)
                }
            }
        }

        EuroStage.Review -> {
            // Two-phone controls appear in Review only when an owner invite exists.
            if (twoPhones.value && draft.ownerInvite != null) {
                EuroAction(R.string.europrotocol_invite_refresh_b, enabled, false) {
                    goOnline(scope, state) {
                        // The status refresh runs inside `goOnline`, against the current
                        // `exchange` and `draft`.
                        euroWizardRefreshStatus(state, exchange, draft)
                    }
                }
                // Returning to A is offered only until the owner part has been sent.
                if (!draft.ownerPartSent) {
                    EuroAction(R.string.europrotocol_invite_go_a, enabled, false) {
                        navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.A)
                    }
                }
                // Switching to one phone is allowed only while no guest part has been received. It
                // clears `twoPhones` and then opens B for local entry.
                if (!draft.receivedGuest) {
                    EuroAction(R.string.europrotocol_invite_single, enabled, false) {
                        twoPhones.value = false
                        navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.B)
                    }
                }
            }
            // Whether the draft can print depends on the mode. The same draft may pass with
            // `twoPhones` set one way and fail with it set the other.
            if (draft.canPrint(twoPhones.value)) {
                Text(notice.location)
                EuroDriverSummary(notice.a, R.string.europrotocol_driver_a)
                EuroDriverSummary(notice.b, R.string.europrotocol_driver_b)
                Text(
                    stringResource(R.string.europrotocol_print_instructions),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Without a PDF, only generation is offered. Once a PDF exists, preview,
                // save/share and archiving replace that button.
                if (pdf == null) {
                    EuroAction(R.string.europrotocol_pdf, enabled) {
                        generatePdf(scope, state, context, notice, onSaved)
                    }
                } else {
                    val requester = remember { FocusRequester() }
                    // Preview focus is restored once, only while idle. The callback clears
                    // `restorePreviewFocus` afterwards.
                    EuroRestoreKeyboardFocus(requester, restorePreviewFocus.value && !working) {
                        restorePreviewFocus.value = false
                    }
                    EuroAction(
                        R.string.europrotocol_preview,
                        enabled,
                        false,
                        Modifier.focusRequester(requester),
                    ) {
                        previewOpen.value = true
                    }
                    EuroPdfActions(
                        pdf.bytes,
                        R.string.europrotocol_review,
                        R.string.europrotocol_share_pdf,
                        enabled,
                        save,
                    ) { state.status = it }
                    // Archiving waits for the vehicle list, shows a retry on failure, and
                    // continues only on success.
                    if (vehiclesResult == null && !working) {
                        EuroLoading()
                    } else if (vehiclesResult != null && vehiclesResult.isFailure) {
                        EuroVehicleLoadError(onRetryVehicles)
                    } else if (vehiclesResult != null && vehiclesResult.isSuccess) {
                        if (vehicles.isNotEmpty()) {
                            // The preferred vehicle is `archiveVehicleID` when set, otherwise
                            // `notice.vehicleID`. For example, a null archive ID and notice ID
                            // "v1" select the vehicle with id "v1". No match gives null, so the
                            // picker shows no selection and saving is disabled.
                            val vehicle = vehicles.firstOrNull {
                                it.id == (draft.archiveVehicleID ?: notice.vehicleID)
                            }
                            EuroVehiclePicker(vehicles, vehicle?.id) {
                                selectArchiveVehicle(state, draft, it)
                            }
                            EuroAction(R.string.europrotocol_save_documents, !working && vehicle != null, false) {
                                saveToDocuments(scope, state, draft, archive, pdf, vehicle, notice, onSaved)
                            }
                        } else {
                            // A successful but empty list shows an empty state instead of the
                            // picker.
                            InUCarState(
                                InUCarStateKind.Empty,
                                stringResource(R.string.europrotocol_no_archive_car),
                            )
                        }
                    }
                }
            } else {
                // When the draft cannot print, links lead to each section that may be incomplete.
                // The driver B link is hidden in two-phone mode.
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(R.string.europrotocol_review_missing),
                )
                EuroAction(R.string.europrotocol_incident, enabled, false) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Location)
                }
                EuroAction(R.string.europrotocol_driver_a, enabled, false) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.A)
                }
                if (!twoPhones.value) {
                    EuroAction(R.string.europrotocol_driver_b, enabled, false) {
                        navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.B)
                    }
                }
                EuroAction(R.string.europrotocol_sketch, enabled, false) {
                    navigateTo(onStageChange, manager, state, viewState, focusPending, keyboardFocusState, stageChanged, importFeedback, EuroStage.Sketch)
                }
            }
            // Ending the invite stays available in Review whenever an owner invite exists,
            // whatever the print state.
            if (draft.ownerInvite != null) {
                EuroAction(R.string.europrotocol_invite_end, enabled, false) {
                    confirmEndInvite.value = true
                }
            }
            // Built evidence gets its own save and share actions. Otherwise, building it is
            // offered only when the notice has photos.
            val evidence = state.evidence
            if (evidence != null) {
                EuroPdfActions(
                    evidence,
                    R.string.europrotocol_photos,
                    R.string.europrotocol_share_photos,
                    enabled,
                    save,
                ) { state.status = it }
            } else if (notice.photos.isNotEmpty()) {
                EuroAction(R.string.europrotocol_evidence, enabled, false) {
                    saveEuroNotice(scope, state, context, notice, store)
                }
            }
        }

        EuroStage.Guest -> {
            Text(stringResource(R.string.europrotocol_invite_guest_intro))
            // The "sent" notice is skipped when the status already shows the same message, so it
            // never appears twice.
            if (draft.guestSent && state.status != R.string.europrotocol_invite_guest_sent) {
                EuroFeedback(R.string.europrotocol_invite_guest_sent)
            }
            // The other driver's details are filtered to non-empty lines and wrapped in a
            // `SelectionContainer`, so each line can be selected and copied.
            draft.guestResult?.let { result ->
                EuroDisclosure(R.string.europrotocol_invite_a_details) {
                    EuroDriverSummary(result, R.string.europrotocol_driver_a)
                    SelectionContainer {
                        Column {
                            val lines = listOf(
                                result.registration,
                                result.owner,
                                result.ownerAddress,
                                result.birthDate,
                                result.address,
                                result.telephone,
                                result.license,
                                result.category,
                                result.licenseDate,
                                result.authority,
                                result.insurer,
                                result.policy,
                                result.policyEnd,
                                result.damage,
                                result.description,
                                result.remarks,
                                result.difference,
                            ).filter { it.isNotEmpty() }
                            for (line in lines) {
                                Text(line)
                            }
                        }
                    }
                }
            }
            // Changing the guest part also resets `guestSent` to false, so edited data must be
            // sent again before refresh and end reappear. An unchanged part is ignored.
            EuroDriverForm(draft.guestPart, false, scanner) { part ->
                if (part != draft.guestPart) {
                    state.edit(draft.copy(guestPart = part, guestSent = false))
                }
            }
            if (draft.guestInvite != null) {
                // Sending requires a guest invite, a `ready` guest part and no work in progress.
                EuroAction(R.string.europrotocol_invite_send, !working && draft.guestPart.ready) {
                    goOnline(scope, state) {
                        sendInviteGuest(exchange, draft, state)
                    }
                }
            }
            // Refresh and end are offered only after the guest part has been sent.
            if (draft.guestSent) {
                EuroAction(R.string.europrotocol_invite_refresh_a, enabled, false) {
                    goOnline(scope, state) {
                        refreshInviteGuest(exchange, draft, state)
                    }
                }
                EuroAction(R.string.europrotocol_invite_end, enabled, false) {
                    confirmEndInvite.value = true
                }
            }
        }
    }
}

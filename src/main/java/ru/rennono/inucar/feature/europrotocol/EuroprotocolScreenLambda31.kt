/*
 * Packs every value the europrotocol screen content needs into one object shaped as Compose's
 * (Composer, Int) -> Unit. Invoking it calls europrotocolScreenContent with the captured fields,
 * followed by the composer and the changed flags. Several fields are star-projected or bare
 * function types, such as onPick, onEvent, sendingState and progressState, so their element types
 * are not checked here. All fields are public vals, fixed once the object is built.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.ui.wiring.WiringScope

// Captures the screen state and forwards the composition call to the screen content.
internal class EuroprotocolScreenLambda31(
    val modifier: Modifier,
    val state: EuroWizardState,
    val importDestinationState: MutableState<EuroImportDestination>,
    val restoreImportFocusState: MutableState<Boolean>,
    val openedState: MutableState<Boolean>,
    val exit: () -> Unit,
    val cameraState: MutableState<EuroPhotoKind>,
    val closeSchemePhotos: () -> Unit,
    val focus: FocusManager,
    val kind: EuroPhotoKind,
    val previewState: MutableState<Boolean>,
    val pathState: MutableState<EuroPath>,
    val choosesImportVehicleState: MutableState<Boolean>,
    val importTargetState: MutableState<EuroImportTarget>,
    val pendingImportState: MutableState<PendingEuroDriverImport?>,
    val importFeedbackState: MutableState<EuroDriverImportFeedback?>,
    val draft: EuroDraft,
    val draftStore: EuroDraftStore,
    val onDraftChange: (EuroDraft) -> Unit,
    val context: Context,
    val pastedGuestForm: EuroPastedGuestForm,
    val invitesState: MutableState<Boolean>,
    val onDone: () -> Unit,
    val scope: CoroutineScope,
    val onRetry: () -> Unit,
    val inviteApi: EuroInviteApi,
    val scanner: EuroDocumentScanner,
    val exchange: EuroExchange,
    val onPick: Function4<*, *, *, *, *>,
    val haptics: HapticFeedback,
    val pdf: EuroGeneratedPdf,
    val pdfSave: EuroPdfSave,
    val result: Result<EuroGeneratedPdf?>?,
    val onResultShown: () -> Unit,
    val items: List<*>,
    val archive: LocalAccidentArchive,
    val onArchiveSelected: Function1<*, *>,
    val lifecycle: Lifecycle,
    val visit: EuroGuestVisit?,
    val isEditable: Boolean,
    val sendingState: MutableState<*>,
    val sentState: MutableState<*>,
    val errorState: MutableState<*>,
    val busyState: MutableState<Boolean>,
    val progressState: State<*>,
    val launched: AtomicBoolean,
    val onEvent: Function3<*, *, *, *>,
    val title: String,
    val wiring: WiringScope,
    val resultState: MutableState<*>,
) : Function2<Composer, Int, Unit> {
    // The composer and changed come from the caller on each call and are never stored. Repeated
    // invocations reuse the same captured values, so plain values such as draft, title and
    // isEditable stay as they were when this object was created. Only the State holders can
    // reflect later changes.
    override fun invoke(composer: Composer, changed: Int) {
        // The arguments must follow europrotocolScreenContent's parameter order exactly. Many
        // neighbours share a type, such as the MutableState<Boolean> holders and the () -> Unit
        // callbacks, so swapping two of them would still compile but wire the wrong state or
        // action.
        europrotocolScreenContent(modifier, state, importDestinationState, restoreImportFocusState, openedState, exit, cameraState, closeSchemePhotos, focus, kind, previewState, pathState, choosesImportVehicleState, importTargetState, pendingImportState, importFeedbackState, draft, draftStore, onDraftChange, context, pastedGuestForm, invitesState, onDone, scope, onRetry, inviteApi, scanner, exchange, onPick, haptics, pdf, pdfSave, result, onResultShown, items, archive, onArchiveSelected, lifecycle, visit, isEditable, sendingState, sentState, errorState, busyState, progressState, launched, onEvent, title, wiring, resultState, composer, changed)
    }
}

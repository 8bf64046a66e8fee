package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import kotlinx.coroutines.isActive
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.wiring.WiringScope

// Picker action of the papers shelf: asks for the camera permission first when a scan needs it,
// and ignores new requests while a permission answer is still pending.
internal fun shelfPickerAction(
    context: Context,
    scope: WiringScope?,
    busyFlag: PaperPicker,
    awaitedFlag: PaperPicker,
    observation: PapersVisit,
    openPicker: (PaperDraft, String, PaperPickerKind) -> Unit,
    draft: PaperDraft,
    slot: String,
    kind: PaperPickerKind,
) {
    val scan = kind == PaperPickerKind.CAMERA || kind.isScan()
    // While busy, neither branch runs, so the tap is dropped. With a null scope, no permission is
    // asked and launchPicker runs directly.
    if (!busyFlag.requestingCamera && scan && context.needsPapersCameraPermission() && scope != null) {
        // Set before the request so taps made while the answer is pending are dropped. It is
        // cleared whatever the answer.
        busyFlag.requestingCamera = true
        scope.permissions.camera { granted ->
            busyFlag.requestingCamera = false
            // The answer only counts if the account, the picker and the edited draft are still the same.
            if (canAcceptPaperCameraPermission(scope.isCurrent(), awaitedFlag.scope.isActive, observation.editor?.draft === draft)) {
                if (granted) launchPicker(kind, context, draft, slot, openPicker)
                else {
                    // Scanning is switched off only when no page was captured, so pages already
                    // taken stay in the draft.
                    if (draft.scanPages.isEmpty()) draft.scanning = false
                    draft.importError = R.string.papers_try_camera
                }
            }
        }
    } else if (!busyFlag.requestingCamera) launchPicker(kind, context, draft, slot, openPicker)
}

private fun launchPicker(
    kind: PaperPickerKind,
    context: Context,
    draft: PaperDraft,
    slot: String,
    openPicker: (PaperDraft, String, PaperPickerKind) -> Unit,
) {
    // With the camera available, a scan is started through the draft's scan request.
    if (kind.isScan() && !context.needsPapersCameraPermission()) draft.scanRequest = PaperScanRequest(slot, kind)
    else openPicker(draft, slot, kind)
}

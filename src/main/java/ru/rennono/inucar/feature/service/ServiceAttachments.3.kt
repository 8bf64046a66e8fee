/*
 * Builds the add-attachment menu and the attachment shelf of a service screen, and guards removal
 * of one attachment. The action column closes the menu before each entry starts its picker through
 * openPicker with a kind tag of "files" or "photos". The camera entry first marks the camera busy
 * and goes through the host's optional permission hook. The hook's answer reaches cameraReply in a
 * coroutine on the given scope. The shelf lays items out in a width-aware box, and
 * serviceAttachmentColumns turns width and font scale into a column count of 1 to 3.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Composable
private fun ServiceAttachmentActions(menuOpen: MutableState<Boolean>, pickerKind: MutableState<String>, pickerRequest: MutableIntState, filesLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, photosLimited: Boolean, photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, cameraAvailable: Boolean, access: MutableState<ServicePapersAccess>, host: ServiceHost, scope: CoroutineScope, lifecycle: Lifecycle, context: Context, cameraUri: MutableState<Uri?>, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, importing: MutableState<Boolean>, cameraBusy: MutableState<Boolean>) {
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The files entry is hidden while an import is running.
        if (!isImporting(importing)) {
            ServiceAction(R.string.service_paper_files, onClick = remember(menuOpen, pickerKind, pickerRequest, filesLauncher) {
                {
                    setMenuOpen(menuOpen, false)
                    openPicker(pickerKind, pickerRequest, "files") { filesLauncher.launch(arrayOf("*/*")) }
                }
            })
        }
        // The photos entry needs both no running import and photosLimited being false.
        if (!isImporting(importing) && !photosLimited) {
            ServiceAction(R.string.service_paper_photos, onClick = remember(menuOpen, pickerKind, pickerRequest, photoLauncher) {
                {
                    setMenuOpen(menuOpen, false)
                    openPicker(pickerKind, pickerRequest, "photos") { photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                }
            })
        }
        // The camera entry depends only on cameraAvailable, so it is shown even during an import.
        if (cameraAvailable) {
            ServiceAction(R.string.service_paper_camera, onClick = remember(menuOpen, access, host, scope, lifecycle, context, cameraLauncher, pickerRequest, cameraUri, pickerKind) {
                {
                    // The menu closes on every tap, but the busy flag and the permission request
                    // only happen when the papers are visible and the host is current.
                    setMenuOpen(menuOpen, false); if (currentAccess(access).visible && host.isCurrent()) {
                        setCameraBusy(cameraBusy, true)
                        // The callback only launches a coroutine, so cameraReply runs in scope
                        // whichever thread or context the hook answers from.
                        val reply: (Boolean) -> Unit = { given: Boolean -> scope.launch { cameraReply(lifecycle, host, given, context, cameraLauncher, cameraBusy, pickerRequest, cameraUri, pickerKind) } }
                        // Without a permission hook the camera is treated as granted.
                        val request = host.requestCamera
                        if (request == null) reply(true) else request(reply)
                    }
                }
            })
        }
    }
}

/**
 * All five conditions must hold; for example, an attachment that is selected and visible still
 * returns false while the lifecycle is only STARTED or while a handoff is pending.
 */
private fun isAttachmentReady(attachment: ServiceAttachment, selectedAttachmentId: String, access: ServicePapersAccess, host: ServiceHost, handoff: ServiceOriginalHandoff, lifecycle: Lifecycle): Boolean =
    selectedAttachmentId == attachment.id &&
        access.visible &&
        host.isCurrent() &&
        !handoff.pending &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

private fun runAttachmentMutation(mutation: ServiceMutation, attachment: ServiceAttachment, books: ServiceBooks, list: BookList, car: String, access: ServicePapersAccess, host: ServiceHost, feedback: HapticFeedback, setMutation: (Boolean) -> Unit, setImage: (Boolean) -> Unit, setPendingDelete: (ServiceAttachment?) -> Unit) {
    // The pending delete is cleared before the guard, so it is dropped even when the removal is
    // refused below.
    setPendingDelete(null)
    // The running check keeps a second tap from starting a second removal while one is in flight.
    if (!access.visible || !host.isCurrent() || mutation.running) return
    setMutation(true)
    // Records whether the removed item is a photo, judged only by its kind being "image".
    setImage(attachment.kind == "image")
    // The trailing lambda given to mutation.run performs the Confirm haptic.
    mutation.run({ removeAttachment(books, list, car, attachment) }) {
        feedback.performHapticFeedback(HapticFeedbackType.Confirm)
    }
}

fun serviceAttachmentColumns(widthDp: Float, fontScale: Float): Int {
    // Width 360 at scale 1.0 gives (360 + 12) / 160 = 2.3, truncated to 2. Width 600 gives 3.
    // Width 100 gives 0, which is raised to 1. Any font scale of 1.3 or more forces a single
    // column.
    if (fontScale >= 1.3f) return 1; return (((widthDp + 12f) / 160f).toInt()).coerceIn(1, 3)
}
@Composable
private fun ServiceAttachmentShelf(titleId: Int, items: List<ServiceAttachment>, handoff: BookRow, books: ServiceBooks, mutationBusy: Boolean, importing: Boolean, onOpen: (ServiceAttachment) -> Unit, onOpenMenu: (ServiceAttachment) -> Unit, onAdd: () -> Unit) {
    ServiceCard(titleId) {
        // The photo variant is chosen only by the title resource, and it switches the empty, hint,
        // remove and add texts.
        val photoSurface = titleId == R.string.service_photos
        // The empty state does not replace the grid; the box and the add action still render below
        // it.
        if (items.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(if (photoSurface) R.string.service_photo_empty else R.string.service_paper_empty))
        val openHint = stringResource(if (photoSurface) R.string.service_photo_open_hint else R.string.service_paper_open_hint)
        val removeLabel = stringResource(if (photoSurface) R.string.service_photo_remove else R.string.service_paper_remove_action)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            shelfBoxContent(items, handoff, books, mutationBusy, openHint, onOpen, removeLabel, onOpenMenu)
        }
        // The add action is disabled while a mutation is busy. During an import its label changes
        // to the adding text, but it stays enabled.
        ServiceAction(if (importing) R.string.service_paper_adding else if (photoSurface) R.string.service_photo_add else R.string.service_paper_add, !mutationBusy, onAdd)
    }
}

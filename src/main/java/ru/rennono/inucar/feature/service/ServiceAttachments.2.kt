/*
 * Handles attachments on a service screen: locking papers behind an authentication prompt,
 * launching pickers and the camera, importing the chosen URIs through a shared ServiceMutation,
 * and selecting attachments. Every piece of state is a Compose MutableState owned by the caller
 * and passed in, so these functions read and write it directly. activePicker records which picker
 * kind is in flight; openPicker sets it before launching, and the import path continues only while
 * it still matches that kind. Most actions first check host.isCurrent() and do nothing when it is
 * false.
 */
package ru.rennono.inucar.feature.service

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.core.net.toUri
import java.io.File
import ru.rennono.inucar.R

/**
 * Always applies ServicePapersAccess.onStop with the host's system-credential flag; reset
 * additionally drops the selected id, the selected attachment and the handling flag.
 */
private fun handleStop(
    host: ServiceHost,
    reset: Boolean,
    papersAccess: MutableState<ServicePapersAccess>,
    selectedId: MutableState<String?>,
    selectedAttachment: MutableState<ServiceAttachment?>,
    handling: MutableState<Boolean>
) {
    papersAccess.value = papersAccess.value
        .onStop(host.usesSystemCredential)
    if (reset) {
        selectedId.value = null
        selectedAttachment.value = null
        handling.value = false
    }
}

private fun requestUnlock(
    authenticate: ((Int, (Boolean) -> Unit) -> Unit)?,
    host: ServiceHost,
    detail: Boolean,
    papersAccess: MutableState<ServicePapersAccess>
) {
    // Returns without prompting when there is no authenticator, the access state refuses a
    // request, or the host is no longer current.
    if (authenticate == null ||
        !papersAccess.value.canRequest ||
        !host.isCurrent()
    ) return
    // The started attempt is stored and captured, so the callback reports its result against
    // attempt.attempt; success counts only if ok is true and the host is still current when the
    // callback runs.
    val attempt = papersAccess.value.beginUnlock()
    papersAccess.value = attempt
    authenticate(
        if (detail) R.string.service_unlock_detail else R.string.service_unlock_repair
    ) { ok ->
        papersAccess.value = papersAccess.value
            .finishUnlock(attempt.attempt, ok && host.isCurrent())
    }
}

/**
 * Shows the locked note, adds the photos note only in detail mode, and enables the open button
 * only with an authenticator, a requestable access state, no photo work and no unlock already
 * requested.
 */
@Composable
private fun lockedPapersNote(
    detail: Boolean,
    authenticate: ((Int, (Boolean) -> Unit) -> Unit)?,
    photoBusy: Boolean,
    haptics: HapticFeedback,
    papersAccess: MutableState<ServicePapersAccess>,
    host: ServiceHost,
    unlockRequested: MutableState<Boolean>
) {
    ServiceNote(
        stringResource(
            if (detail) R.string.service_paper_locked_detail else R.string.service_paper_locked_repair
        )
    )
    if (detail) {
        ServiceNote(stringResource(R.string.service_photos_locked))
    }
    ServiceAction(
        labelRes = R.string.service_paper_open,
        enabled = authenticate != null && papersAccess.value.canRequest &&
            !photoBusy && !unlockRequested.value,
        onClick = {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            requestUnlock(authenticate, host, detail, papersAccess)
        }
    )
}

private fun importSelection(
    host: ServiceHost,
    mutation: ServiceMutation,
    activePicker: MutableState<String?>,
    importError: MutableIntState,
    importing: MutableState<Boolean>,
    reviewOpen: MutableState<Boolean>,
    context: Context,
    books: ServiceBooks,
    onRestore: suspend () -> Unit,
    list: BookList,
    rowId: String,
    haptics: HapticFeedback,
    kind: String,
    uris: List<Uri>,
    photo: Boolean,
    cleanup: File? = null
) {
    // Any failed check only clears activePicker if it still names this kind, deletes the cleanup
    // file and returns, so an empty URI list is how callers close a picker without importing.
    if (!host.isCurrent() || activePicker.value != kind || uris.isEmpty() || mutation.running) {
        if (activePicker.value == kind) activePicker.value = null
        cleanup?.delete()
        return
    }
    // State is reset before the mutation starts: picker cleared, previous error set to 0,
    // importing on, review closed.
    activePicker.value = null
    importError.intValue = 0
    importing.value = true
    reviewOpen.value = false
    mutation.run(
        action = {
            try {
                // The flag makes onRestore run once, just before the first put, and not at all
                // when no URI reaches put.
                var restoreNeeded = true
                val failure = importServiceAttachments(
                    list = uris,
                    put = { uri ->
                        if (restoreNeeded) {
                            restoreNeeded = false
                            onRestore()
                        }
                        importErrorHandler(context, books, photo, host, list, rowId, uri)
                    }
                )
                // Maps the import failure to a message resource; 0 means no error and is what
                // onSuccess checks.
                importError.intValue = when (failure) {
                    AttachmentImportFailure.TooLarge -> R.string.service_paper_too_large
                    AttachmentImportFailure.Unreadable -> R.string.service_paper_unreadable
                    AttachmentImportFailure.WriteFailed -> R.string.service_paper_write_failed
                    null -> 0
                }
            } finally {
                // Runs whether the import completes or throws, so importing is always turned off
                // and the temporary file is always removed.
                importing.value = false
                cleanup?.delete()
            }
        },
        onSuccess = {
            if (importError.intValue == 0 && host.isCurrent()) {
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            }
        }
    )
}

private fun openPicker(
    activePicker: MutableState<String?>,
    importError: MutableIntState,
    kind: String,
    launch: () -> Unit
) {
    // The kind is set before launching so the result handler sees a matching picker; if no
    // activity can handle the launch or permission is denied, the picker is cleared and an
    // unreadable error is shown.
    activePicker.value = kind
    try {
        launch()
    } catch (e: ActivityNotFoundException) {
        activePicker.value = null
        importError.intValue = R.string.service_paper_unreadable
    } catch (e: SecurityException) {
        activePicker.value = null
        importError.intValue = R.string.service_paper_unreadable
    }
}

private fun handleCameraResult(
    host: ServiceHost,
    cameraPath: MutableState<String?>,
    activePicker: MutableState<String?>,
    mutation: ServiceMutation,
    importError: MutableIntState,
    importing: MutableState<Boolean>,
    reviewOpen: MutableState<Boolean>,
    context: Context,
    books: ServiceBooks,
    onRestore: suspend () -> Unit,
    list: BookList,
    rowId: String,
    haptics: HapticFeedback,
    success: Boolean
) {
    // The stored path is read and cleared first, so each capture path is used by one result only.
    val file = cameraPath.value?.let(::File)
    cameraPath.value = null
    val pendingCapture = activePicker.value == "camera"
    when (
        serviceCameraResult(
            success = success,
            pendingCapture = pendingCapture,
            currentScope = host.isCurrent(),
            byteCount = file?.length() ?: 0L
        )
    ) {
        ServiceCameraResult.Captured -> importSelection(
            host = host,
            mutation = mutation,
            activePicker = activePicker,
            importError = importError,
            importing = importing,
            reviewOpen = reviewOpen,
            context = context,
            books = books,
            onRestore = onRestore,
            list = list,
            rowId = rowId,
            haptics = haptics,
            kind = "camera",
            uris = listOf(checkNotNull(file).toUri()),
            photo = true,
            cleanup = file
        )
        // Passing an empty list takes importSelection's early return, which clears the camera
        // picker and deletes the file without touching importError.
        ServiceCameraResult.Unreadable -> {
            importSelection(
                host = host,
                mutation = mutation,
                activePicker = activePicker,
                importError = importError,
                importing = importing,
                reviewOpen = reviewOpen,
                context = context,
                books = books,
                onRestore = onRestore,
                list = list,
                rowId = rowId,
                haptics = haptics,
                kind = "camera",
                uris = emptyList(),
                photo = true,
                cleanup = file
            )
            // Set after that early return, so this unreadable message stays visible.
            importError.intValue = R.string.service_paper_unreadable
        }
        // Same empty-list path as above: the picker is cleared and the file deleted, with no error
        // set.
        ServiceCameraResult.Cancelled -> importSelection(
            host = host,
            mutation = mutation,
            activePicker = activePicker,
            importError = importError,
            importing = importing,
            reviewOpen = reviewOpen,
            context = context,
            books = books,
            onRestore = onRestore,
            list = list,
            rowId = rowId,
            haptics = haptics,
            kind = "camera",
            uris = emptyList(),
            photo = true,
            cleanup = file
        )
    }
}

private fun selectAttachment(
    host: ServiceHost,
    scanResolving: Boolean,
    haptics: HapticFeedback,
    papersAccess: MutableState<ServicePapersAccess>,
    selectedId: MutableState<String?>,
    attachment: ServiceAttachment
) {
    // Ignored while papers are hidden, the host is not current, or a scan is resolving; only the
    // id is stored.
    if (!papersAccess.value.visible || !host.isCurrent() || scanResolving) return
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    selectedId.value = attachment.id
}

private fun chooseAttachment(
    host: ServiceHost,
    scanResolving: Boolean,
    papersAccess: MutableState<ServicePapersAccess>,
    selectedAttachment: MutableState<ServiceAttachment?>,
    attachment: ServiceAttachment
) {
    // Uses the same gates as selectAttachment but stores the whole attachment and gives no haptic.
    if (papersAccess.value.visible && host.isCurrent() && !scanResolving) {
        selectedAttachment.value = attachment
    }
}

/*
 * Builds the Compose screen for a service record's attachments: it lists them on one or two
 * shelves with thumbnails, imports files, gallery photos and camera captures, removes entries
 * after a confirmation, and previews a chosen entry in a full-screen dialog as a zoomable image,
 * PDF pages or text lines. ServiceAttachments owns the screen state. Before a picker or the camera
 * is launched, pendingImport is set to a kind string. When the result returns, importSelection
 * accepts it only if that kind still matches, then runs the import through a ServiceMutation while
 * the importing and error states drive the status messages. Papers on protected lists are hidden
 * behind ServicePapersAccess, which requestUnlock advances through an authentication callback. The
 * preview path runs rememberAttachmentPreview, which watches blob bytes, and then
 * attachmentPreviewCanvas, which picks the view for each AttachmentPreviewState; small pure
 * helpers decide formats, MIME types, extensions and grid columns.
 */
package ru.rennono.inucar.feature.service

import ru.rennono.inucar.ui.decodeGaragePhoto
import kotlin.jvm.internal.Ref
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.sequences.map
import kotlin.sequences.sequenceOf
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.substringAfterLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.importGaragePhoto

/**
 * Shared by every shelf on screen: rememberThumbnail acquires a permit before each blob read and
 * releases it in a finally block, so at most two thumbnail decodes run at the same time however
 * many image tiles are composed.
 */
private val thumbnailReads = Semaphore(2)

/**
 * Formats a time as 24-hour hours and minutes, for example 09:05, using the Russian formatting
 * locale.
 */
private val servicePhotoTime: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm", AppLanguage.Russian.formatLocale)

/**
 * Reduces a camera return to one of three outcomes. Cancellation is checked first, so a capture
 * that failed, arrived with no pending camera import or arrived after the screen stopped being
 * current is Cancelled even when it has zero bytes. Only a successful, pending and current capture
 * is judged by size: success=true, pending=true, current=true, byteCount=0 gives Unreadable, and
 * byteCount=1 gives Captured. A negative byte count also counts as Unreadable.
 */
fun serviceCameraResult(
    success: Boolean,
    pendingCapture: Boolean,
    currentScope: Boolean,
    byteCount: Long,
): ServiceCameraResult = when {
    !success || !pendingCapture || !currentScope -> ServiceCameraResult.Cancelled
    byteCount <= 0 -> ServiceCameraResult.Unreadable
    else -> ServiceCameraResult.Captured
}

/**
 * Composes the attachment area for one book row: lock card, shelves, add dialog, status messages,
 * preview dialog and delete confirmation. rowId defaults to row's id through checkNotNull, so
 * callers that pass a null row must pass rowId explicitly. beforeFirstImport is handed to
 * importSelection, which awaits it once inside the mutation before the first item of a selection
 * is imported.
 */
@Composable
fun ServiceAttachments(
    books: ServiceBooks,
    list: BookList,
    row: BookRow?,
    protected: Boolean,
    rowId: String = checkNotNull(row).id,
    beforeFirstImport: suspend () -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalServiceHost.current
    val feedback = LocalHapticFeedback.current
    // On the detailing list, images get their own photo shelf and the papers shelf leaves them
    // out; on any other list one shelf holds everything.
    val detailing = list == detailingList
    // Only protected lists follow the host's lock; for an unprotected list locked is always false.
    val locked = protected && host.papersLocked
    val current = host.isCurrent()
    if (locked) SecureServicePapersWindow()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Recreated whenever books, rowId, locked, lifecycle or current changes, so any unlock
    // progress is dropped on those changes. The resumed flag is seeded from the lifecycle right
    // now, because the ON_RESUME effect below only reacts to later events.
    val access = remember(books, rowId, locked, lifecycle, current) {
        mutableStateOf(
            ServicePapersAccess(
                locked,
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            ),
        )
    }
    // At most one automatic unlock request per destination.
    val autoAttempted = remember(books, rowId, locked) { mutableStateOf(false) }
    // Id of the attachment shown in the preview; protected papers are not kept across process death.
    var preview by if (protected) {
        // The keys include current, so the open preview is forgotten when the host stops or starts
        // being current, not only when the row changes.
        remember(books, rowId, locked, current) { mutableStateOf<String?>(null) }
    } else {
        rememberSaveable(books, rowId, current) { mutableStateOf<String?>(null) }
    }
    // Keyed on rowId and locked, so a pending delete confirmation is dropped when the lock state
    // flips.
    var deleting by remember(rowId, locked) { mutableStateOf<ServiceAttachment?>(null) }
    // Output target of a camera capture that has not returned yet.
    var pendingCapture by rememberSaveable(rowId) { mutableStateOf<Uri?>(null) }
    // Set while a picker or the camera is open outside the app.
    val pendingImport = rememberSaveable(rowId) { mutableStateOf<String?>(null) }
    // A new handoff is made whenever any of these keys changes; the DisposableEffect below
    // releases the old instance at that moment and when this composable leaves the composition.
    val handoff = remember(context, books, list, rowId, protected, locked, lifecycle, current) {
        ServiceOriginalHandoff()
    }
    DisposableEffect(handoff) { onDispose { handoff.release() } }
    var adding by remember(rowId, locked) { mutableStateOf(false) }
    // Set by whichever shelf's add button opened the dialog: true for the photo shelf, false for
    // the papers shelf. It selects both the dialog title and the buttons offered.
    var addingPhoto by remember { mutableStateOf(false) }
    // String resource of the last import failure, 0 when there is none.
    val importError = rememberSaveable(rowId) { mutableIntStateOf(0) }
    // Not saveable: it only mirrors an import that runs in this composition's mutation, and it
    // drives the loading message.
    val importing = remember { mutableStateOf(false) }
    // True only while the coroutine that prepares a camera output Uri runs; it counts as busy, and
    // it blocks a second camera tap and the manual unlock button.
    var launching by remember { mutableStateOf(false) }
    // Tells the status area whether mutation.failed refers to a removal (true) or to an import
    // (false); importSelection sets it back to false when an import starts.
    val removing = remember(rowId) { mutableStateOf(false) }
    var removingPhoto by remember(rowId) { mutableStateOf(false) }
    val importScope = rememberCoroutineScope()
    val mutation = rememberServiceMutation()
    // On pause, a locked protected screen closes the preview, the delete confirmation and the add
    // dialog, so no paper content is left on screen while the app is in the background. The access
    // state is told about the stop in every case.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        if (protected && host.papersLocked) {
            preview = null
            deleting = null
            adding = false
        }
        access.value = access.value.onStop()
    }
    // The value returned by onStart replaces the access state; no other work is done on resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { access.value = access.value.onStart() }
    val unlockPapers = host.unlockPapers
    // True while a picker, the camera or an external viewer is open. It holds back the automatic
    // unlock prompt so that returning from those activities does not raise one, and it counts as
    // busy for the shelves.
    val externalActivityPending = pendingImport.value != null || handoff.pending
    // Re-runs whenever one of its inputs changes, but autoAttempted is set before the request and
    // is keyed on books, rowId and locked, so the automatic prompt fires at most once for each of
    // those combinations even if it fails or is dismissed.
    LaunchedEffect(unlockPapers, access.value.canRequest, autoAttempted.value, externalActivityPending, current) {
        if (current && !autoAttempted.value && unlockPapers != null &&
            access.value.canRequest && !externalActivityPending
        ) {
            autoAttempted.value = true
            requestUnlock(unlockPapers, host, detailing, access)
        }
    }
    // Manual path to unlock when the papers are hidden. A tap is ignored while no unlock callback
    // exists, access cannot request, an external activity is pending, or a camera launch is being
    // prepared.
    if (current && !access.value.visible) {
        ServiceCard(R.string.service_paper_locked) {
            InUCarButton(stringResource(R.string.service_paper_unlock), {
                if (unlockPapers != null && access.value.canRequest && !externalActivityPending && !launching) {
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    requestUnlock(unlockPapers, host, detailing, access)
                }
            })
        }
    }
    // A system document picker with multiple selection. A cancel delivers an empty list, which
    // importSelection treats as "clear the pending kind and stop".
    val picked = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { selected ->
        importSelection(host, mutation, pendingImport, importError, importing, removing, context, books, beforeFirstImport, list, rowId, feedback, "files", selected, false)
    }
    // Gallery images go through the photo path (photo = true), which stores them as JPEG-named
    // image attachments in readAttachment's photo branch.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { selected ->
        importSelection(host, mutation, pendingImport, importError, importing, removing, context, books, beforeFirstImport, list, rowId, feedback, "photos", selected, true)
    }
    val takePicture = remember {
        ServiceTakePicture()
    }
    // The capture Uri is read and then cleared before anything else, so a second delivery of the
    // result cannot import the same file again.
    val pickPhoto = rememberLauncherForActivityResult(takePicture) { success ->
        val capture = pendingCapture
        pendingCapture = null
        // importSelection clears the pending import itself (it imports only while it is "camera");
        // a cancelled capture clears it here, so it still ends externalActivityPending.
        if (success && capture != null && host.isCurrent()) {
            importSelection(host, mutation, pendingImport, importError, importing, removing, context, books, beforeFirstImport, list, rowId, feedback, "camera", listOf(capture), true)
        } else {
            pendingImport.value = null
        }
    }
    // Keyed on the handoff so that each handoff instance gets its own launcher, and the result
    // callback releases that same instance. The result of the external viewer is not inspected;
    // its return only ends the handoff.
    val original = key(handoff) {
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { handoff.release() }
    }
    // A camera is usable when the device declares one or some app handles image capture.
    val cameraAvailable = remember(context) {
        val pm = context.packageManager
        // resolveActivity returns null when no installed app accepts ACTION_IMAGE_CAPTURE, so
        // devices without a camera feature still offer the button when some capture app is
        // installed.
        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(pm) != null
    }
    // Everything above, including the launchers and lifecycle effects, stays registered while the
    // papers are hidden, so a picker or camera result that arrives during a lock is still
    // delivered. Only the shelves and dialogs below are skipped.
    if (!current || !access.value.visible) return
    // Parsed from the row item's "attachments" JSON array, newest first, with ties broken by id in
    // descending order: two entries with the same addedAt and ids "a" and "b" list "b" first. A
    // missing row or array gives an empty list. The list is recomputed only when row?.item
    // changes.
    val attachments = remember(row?.item) {
        row?.item?.array("attachments").orEmpty().map { ServiceAttachment.from(it.jsonObject) }
            .sortedWith(compareByDescending<ServiceAttachment> { it.addedAt }.thenByDescending { it.id })
    }
    // One flag disables opening, removing and adding on both shelves while a mutation runs, an
    // external activity is out, or a camera launch is being prepared.
    val busy = mutation.running || externalActivityPending || launching
    val onOpen: (ServiceAttachment) -> Unit = { attachment ->
        if (!busy && access.value.visible && host.isCurrent()) {
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            preview = attachment.id
        }
    }
    val onRemove: (ServiceAttachment) -> Unit = { attachment ->
        if (!busy && access.value.visible && host.isCurrent()) deleting = attachment
    }
    // The photo shelf shows only what orderedDetailingPhotos returns, and the papers shelf below
    // drops every "image" entry in that case. Outside detailing, the papers shelf alone lists
    // everything.
    if (detailing) {
        ServiceAttachmentShelf(R.string.service_photos, orderedDetailingPhotos(attachments), row, books, busy, importing.value, onOpen, onRemove) {
            addingPhoto = true
            adding = true
        }
    }
    ServiceAttachmentShelf(R.string.service_papers, attachments.filterNot { detailing && it.kind == "image" }, row, books, busy, importing.value, onOpen, onRemove) {
        addingPhoto = false
        adding = true
    }
    // The hint is shown only on the detailing list and only when at least one image attachment
    // exists.
    if (detailing && attachments.any { it.kind == "image" }) {
        ServiceNote(stringResource(R.string.service_paper_photos_hint))
    }
    // The add dialog. Every button closes it and clears the last import error before starting, so
    // a stale error does not stay on screen while a new picker is open.
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                InUCarButton(stringResource(R.string.service_cancel), { adding = false }, style = InUCarButtonStyle.Text)
            },
            title = { Text(stringResource(if (addingPhoto) R.string.service_photo_add else R.string.service_paper_add)) },
            text = {
                Column {
                    // The document picker is offered only from the papers shelf.
                    if (!addingPhoto) {
                        InUCarButton(stringResource(R.string.service_paper_choose), {
                            adding = false
                            importError.intValue = 0
                            pendingImport.value = "files"
                            picked.launch(arrayOf("*/*"))
                        })
                    }
                    // Photo and camera choices appear for the photo shelf, and for the papers
                    // shelf when the list is not detailing, since that list has no separate photo
                    // shelf.
                    if (addingPhoto || !detailing) {
                        InUCarButton(stringResource(R.string.service_photo_choose), {
                            adding = false
                            importError.intValue = 0
                            pendingImport.value = "photos"
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        })
                        if (cameraAvailable) {
                            InUCarButton(stringResource(R.string.service_photo_take), {
                                if (!launching && access.value.visible && host.isCurrent()) {
                                    adding = false
                                    importError.intValue = 0
                                    launching = true
                                    // The output Uri is created in a coroutine. Lifecycle and host
                                    // are checked again after that suspension; if the screen is no
                                    // longer resumed or current, nothing is launched and only the
                                    // launching flag is reset.
                                    importScope.launch {
                                        try {
                                            val uri = createServiceCaptureUri(context)
                                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && host.isCurrent()) {
                                                pendingCapture = uri
                                                // pendingCapture and the "camera" kind are stored
                                                // just before launch, so the result callback can
                                                // pair the returning capture with its file.
                                                pendingImport.value = "camera"
                                                pickPhoto.launch(uri)
                                            }
                                        } catch (error: CancellationException) {
                                            throw error
                                        } catch (_: Exception) {
                                            // Any other failure while preparing the Uri leaves no
                                            // pending capture or import and shows the
                                            // unreadable-file message instead.
                                            pendingCapture = null
                                            pendingImport.value = null
                                            importError.intValue = R.string.service_paper_unreadable
                                        } finally {
                                            launching = false
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
            },
        )
    }
    if (importing.value) {
        InUCarState(InUCarStateKind.Loading, stringResource(R.string.service_paper_adding))
    }
    // The removing flag decides which failure text applies: a failed removal shows the photo or
    // paper removal message. Otherwise an import error takes priority, and a failed mutation with
    // no recorded import error falls back to the write-failure text. Example: importError = 0 with
    // mutation.failed gives service_paper_write_failed as the message.
    if (removing.value && mutation.failed) {
        InUCarState(
            InUCarStateKind.Error,
            stringResource(if (removingPhoto) R.string.service_photo_remove_failed else R.string.service_save_failure),
            message = stringResource(R.string.service_file_remove_failed),
        )
    } else if (!removing.value && (importError.intValue != 0 || mutation.failed)) {
        InUCarState(
            InUCarStateKind.Error,
            stringResource(R.string.service_paper_import_failed),
            message = stringResource(importError.intValue.takeIf { it != 0 } ?: R.string.service_paper_write_failed),
        )
    }
    // The preview only renders while the previewed id is still in the current list, so removing or
    // losing that attachment closes the dialog without extra state handling. stored is looked up
    // in the synced record by the attachment's fileName and may be null.
    attachments.firstOrNull { it.id == preview }?.let { attachment ->
        val stored = row?.record?.attachments?.get(attachment.fileName)
        // Keyed so that switching book, row, lock state, attachment or stored value discards the
        // dialog's remembered loading, opening and failure state.
        key(books, rowId, locked, attachment.id, stored) {
            AttachmentPreview(
                books,
                stored,
                attachment,
                protected,
                {
                    // Evaluated at click time rather than at composition, so a preview that was
                    // replaced, hidden, paused or already handing off cannot start opening the
                    // original.
                    preview == attachment.id && access.value.visible && host.isCurrent() &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !handoff.pending
                },
                handoff,
                { original.launch(it) },
            ) { preview = null }
        }
    }
    // The confirmation is cleared before the guard, so it closes even when the removal is refused.
    // The guard repeats the visibility and currency checks because they may have changed while the
    // dialog was open.
    deleting?.let { attachment ->
        ServiceConfirm(
            if (detailing && attachment.kind == "image") R.string.service_photo_remove_title else R.string.service_paper_remove,
            stringResource(R.string.service_paper_remove_text, attachment.name),
            onDismiss = { deleting = null },
        ) {
            deleting = null
            if (access.value.visible && host.isCurrent()) {
                removing.value = true
                // Recorded so that a failed removal names photos or papers correctly in the error
                // area.
                removingPhoto = attachment.kind == "image"
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                mutation.run({ editAttachmentOnly(books, list, rowId, attachment) })
            }
        }
    }
}

/**
 * Applies a stop to the papers access, passing host.usesSystemCredential to onStop. With reset, it
 * also clears the selected id, the selected attachment and the handling flag, in that order.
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

/**
 * Starts one unlock request unless there is no callback, access cannot request, or the host is not
 * current. The state returned by beginUnlock is stored before the callback is invoked. The
 * callback then hands finishUnlock the attempt captured here, applied to whatever access state
 * exists when it arrives, and it counts the result as success only if the host is still current at
 * that moment.
 */
private fun requestUnlock(
    authenticate: ((Int, (Boolean) -> Unit) -> Unit)?,
    host: ServiceHost,
    detail: Boolean,
    papersAccess: MutableState<ServicePapersAccess>
) {
    if (authenticate == null ||
        !papersAccess.value.canRequest ||
        !host.isCurrent()
    ) return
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
 * Explains why the papers are locked, adds a photo note on the detail variant, and offers an open
 * action. The action is enabled only when a callback exists, access can request, no photo work is
 * busy and no unlock has already been requested; a tap plays a context-click haptic and calls
 * requestUnlock.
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
        title = R.string.service_paper_open,
        enabled = authenticate != null && papersAccess.value.canRequest &&
            !photoBusy && !unlockRequested.value,
        onClick = {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            requestUnlock(authenticate, host, detail, papersAccess)
        }
    )
}

/**
 * Entry point for every picker and camera result. A result is dropped when the host is not
 * current, the returning kind is not the pending one, the list is empty (a cancel), or a mutation
 * is already running; in that case the pending kind is cleared only if it belonged to this
 * launcher, and any temporary cleanup file is deleted. Otherwise flags are set and the import runs
 * inside mutation.run.
 */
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
    if (!host.isCurrent() || activePicker.value != kind || uris.isEmpty() || mutation.running) {
        if (activePicker.value == kind) activePicker.value = null
        cleanup?.delete()
        return
    }
    // Clearing the pending kind first ends externalActivityPending at once. Setting reviewOpen to
    // false switches the status area from removal errors to import errors.
    activePicker.value = null
    importError.intValue = 0
    importing.value = true
    reviewOpen.value = false
    mutation.run(
        action = {
            try {
                // onRestore is awaited lazily, once, just before the first item is put, and inside
                // the mutation, so it shares the mutation's running state and failure handling.
                var restoreNeeded = true
                val failure = importServiceAttachments(
                    items = uris,
                    put = { uri ->
                        if (restoreNeeded) {
                            restoreNeeded = false
                            onRestore()
                        }
                        importAttachment(uri, context, books, photo, host, Ref.BooleanRef(), {}, list, rowId)
                    }
                )
                // Maps the failure to a string resource; a null failure means every item was
                // imported and clears the error to 0.
                importError.intValue = when (failure) {
                    AttachmentImportFailure.TooLarge -> R.string.service_paper_too_large
                    AttachmentImportFailure.Unreadable -> R.string.service_paper_unreadable
                    AttachmentImportFailure.WriteFailed -> R.string.service_paper_write_failed
                    null -> 0
                }
            } finally {
                // Runs even when the import throws, so the loading message and the camera's
                // temporary file never outlive the action.
                importing.value = false
                cleanup?.delete()
            }
        },
        after = {
            if (importError.intValue == 0 && host.isCurrent()) {
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            }
        }
    )
}

/**
 * Marks the kind as pending before launching, so the result is accepted when it returns. If no
 * activity can handle the request, or the launch is refused with a SecurityException, the pending
 * kind is cleared and the unreadable-file error is shown.
 */
private fun openPicker(
    activePicker: MutableState<String?>,
    importError: MutableIntState,
    kind: String,
    launch: () -> Unit
) {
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

/**
 * Handles a camera capture written to a file path. The saved path is cleared first, then
 * serviceCameraResult classifies the result; a missing path counts as 0 bytes, since file is null.
 * Every branch goes through importSelection with the file as cleanup, so the capture file is
 * deleted whether it is imported, empty or cancelled.
 */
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
        // Captured: the file's Uri is imported as a photo and the file is deleted after the import
        // finishes.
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
        // Unreadable: an empty list makes importSelection only clear the pending kind and delete
        // the file, leaving the error untouched. The unreadable error is therefore set after that
        // call so it is the one shown.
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
            importError.intValue = R.string.service_paper_unreadable
        }
        // Cancelled: the same empty-list path clears the pending camera kind and deletes the file,
        // with no error shown.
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

/**
 * Marks an attachment as selected, with a context-click haptic, only when the papers are visible,
 * the host is current and no scan is resolving.
 */
private fun selectAttachment(
    host: ServiceHost,
    scanResolving: Boolean,
    haptics: HapticFeedback,
    papersAccess: MutableState<ServicePapersAccess>,
    selectedId: MutableState<String?>,
    attachment: ServiceAttachment
) {
    if (!papersAccess.value.visible || !host.isCurrent() || scanResolving) return
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    selectedId.value = attachment.id
}

/**
 * Stores the chosen attachment under the same visibility, currency and scan guards as
 * selectAttachment, but without haptics.
 */
private fun chooseAttachment(
    host: ServiceHost,
    scanResolving: Boolean,
    papersAccess: MutableState<ServicePapersAccess>,
    selectedAttachment: MutableState<ServiceAttachment?>,
    attachment: ServiceAttachment
) {
    if (papersAccess.value.visible && host.isCurrent() && !scanResolving) {
        selectedAttachment.value = attachment
    }
}

/**
 * True only when this attachment is the selected one, the papers are visible, the host is current,
 * no original handoff is pending and the lifecycle is at least RESUMED.
 */
private fun isAttachmentReady(attachment: ServiceAttachment, selectedAttachmentId: String, access: ServicePapersAccess, host: ServiceHost, handoff: ServiceOriginalHandoff, lifecycle: Lifecycle): Boolean =
    selectedAttachmentId == attachment.id &&
        access.visible &&
        host.isCurrent() &&
        !handoff.pending &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

/**
 * Clears the pending delete first, so the confirmation closes even when the guard below refuses
 * the removal. A removal starts only when the papers are visible, the host is current and no
 * mutation is running. The two setters record that a mutation is under way and whether it targets
 * an image. The confirm haptic is passed as the mutation's second block.
 */
private fun runAttachmentMutation(mutation: ServiceMutation, attachment: ServiceAttachment, books: ServiceBooks, list: BookList, car: String, access: ServicePapersAccess, host: ServiceHost, feedback: HapticFeedback, setMutation: (Boolean) -> Unit, setImage: (Boolean) -> Unit, setPendingDelete: (ServiceAttachment?) -> Unit) {
    setPendingDelete(null)
    if (!access.visible || !host.isCurrent() || mutation.running) return
    setMutation(true)
    setImage(attachment.kind == "image")
    mutation.run({ editAttachmentOnly(books, list, car, attachment) }) {
        feedback.performHapticFeedback(HapticFeedbackType.Confirm)
    }
}

/**
 * Grid columns for a shelf. Font scales of 1.3 and above always give one column. Otherwise the
 * width plus 12 is divided by 160, truncated and clamped to 1..3. Examples: 360 dp gives 372/160 =
 * 2.3, so 2 columns; 480 dp gives 3.07, so 3; 140 dp gives 0.95, so 0, then clamped to 1.
 */
fun serviceAttachmentColumns(widthDp: Float, fontScale: Float): Int {
    if (fontScale >= 1.3f) return 1; return (((widthDp + 12f) / 160f).toInt()).coerceIn(1, 3)
}
/**
 * One card per shelf. Whether it is the photo shelf is decided by comparing titleId with
 * service_photos, and that choice drives the empty text, the click hint and the remove label. The
 * add button is disabled while busy and reads "adding" while an import runs.
 */
@Composable
private fun ServiceAttachmentShelf(titleId: Int, items: List<ServiceAttachment>, handoff: BookRow?, books: ServiceBooks, mutationBusy: Boolean, importing: Boolean, onOpen: (ServiceAttachment) -> Unit, onOpenMenu: (ServiceAttachment) -> Unit, onAdd: () -> Unit) {
    ServiceCard(titleId) {
        val photoSurface = titleId == R.string.service_photos
        if (items.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(if (photoSurface) R.string.service_photo_empty else R.string.service_paper_empty))
        val openHint = stringResource(if (photoSurface) R.string.service_photo_open_hint else R.string.service_paper_open_hint)
        val removeLabel = stringResource(if (photoSurface) R.string.service_photo_remove else R.string.service_paper_remove_action)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // openHint is passed as the tile's click label, and removeLabel labels both the
            // long-press menu item and the accessibility action.
            serviceAttachmentShelfContent(items, handoff, books, mutationBusy, openHint, onOpen, removeLabel, onOpenMenu)
        }
        ServiceAction(if (importing) R.string.service_paper_adding else if (photoSurface) R.string.service_photo_add else R.string.service_paper_add, !mutationBusy, onAdd)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BoxWithConstraintsScope.serviceAttachmentShelfContent(
    attachments: List<ServiceAttachment>,
    current: BookRow?,
    books: ServiceBooks,
    readOnly: Boolean,
    failureText: String?,
    onOpen: (ServiceAttachment) -> Unit,
    retryLabel: String,
    onRemove: (ServiceAttachment) -> Unit
) {
    // The column count is taken from the width given by BoxWithConstraints and from the current
    // font scale, so rotation or a font-size change reflows the grid.
    val columns = serviceAttachmentColumns(maxWidth.value, LocalDensity.current.fontScale)
    // Rows of `columns` attachments; a short last row is padded by one weighted spacer.
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // Each chunk becomes one row, and every tile gets weight 1. Example: 3 columns and 5
        // attachments give rows of 3 and 2.
        attachments.chunked(columns).forEach { rowAttachments ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.Top
            ) {
                // The tiles are not wrapped in key(...), so only the id-keyed remember below
                // decides which tile keeps which menu state.
                rowAttachments.forEach { attachment ->
                    Box(Modifier.weight(1f)) {
                        // Keyed on the attachment id, so reordering the list closes an open menu
                        // instead of moving it to another item.
                        val menuOpen = remember(attachment.id) { mutableStateOf(false) }
                        // An open menu closes when the screen pauses.
                        if (menuOpen.value) {
                            LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
                                menuOpen.value = false
                            }
                        }
                        // Relative path of the attachment's file in the synced record, if any.
                        val relativePath = current?.record?.attachments?.get(attachment.fileName)
                        // The lookup by fileName may give null; rememberThumbnail then keeps the
                        // icon.
                        val thumbnail = rememberThumbnail(books, relativePath, attachment)
                        InUCarThumbnailRow(
                            title = attachment.name,
                            modifier = Modifier
                                .combinedClickable(
                                    enabled = !readOnly,
                                    onClickLabel = failureText,
                                    role = Role.Button,
                                    onLongClick = if (readOnly) {
                                        null
                                    } else {
                                        { menuOpen.value = true }
                                    },
                                    onClick = {
                                        onOpen(attachment)
                                    }
                                )
                                .semantics {
                                    // Gives screen-reader users the same remove action the
                                    // long-press menu offers, on the same busy rule.
                                    attachmentActions(readOnly, retryLabel, onRemove, attachment)
                                },
                            subtitle = serviceAttachmentSize(attachment.size)
                        ) {
                            attachmentPreview(attachment, thumbnail)
                        }
                        // The menu's own disabled state repeats the busy flag, because a menu
                        // opened before work started can still be on screen.
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false }
                        ) {
                            attachmentMenu(readOnly, onRemove, attachment, retryLabel, menuOpen)
                        }
                    }
                }
                // Fills the empty cells of a short last row so its tiles keep the same width as
                // full rows. Example: 3 columns and a last row of 2 give a spacer of weight 1 next
                // to two tiles of weight 1.
                if (columns > rowAttachments.size) {
                    Spacer(Modifier.weight((columns - rowAttachments.size).toFloat()))
                }
            }
        }
    }
}


// Exposes the attachment action to accessibility services unless the shelf is busy.
private fun SemanticsPropertyReceiver.attachmentActions(
    busy: Boolean,
    label: String,
    onRemove: (ServiceAttachment) -> Unit,
    attachment: ServiceAttachment,
) {
    // While busy no custom actions are set, so accessibility services offer no remove action then.
    if (!busy) {
        customActions = listOf(
            CustomAccessibilityAction(label) {
                onRemove(attachment)
                // Returning true reports the action as handled to the accessibility framework.
                true
            },
        )
    }
}

/**
 * Shows the loaded thumbnail cropped to fill its slot; until one loads, or when none can be
 * loaded, a system gallery icon marks images and an agenda icon marks every other kind.
 */
@Composable
private fun attachmentPreview(attachment: ServiceAttachment, state: State<Bitmap?>) {
    val bitmap = state.value
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Icon(
            painter = painterResource(
                if (attachment.kind == "image") android.R.drawable.ic_menu_gallery else android.R.drawable.ic_menu_agenda,
            ),
            contentDescription = null,
            tint = InUCarPalette.gold,
        )
    }
}

/**
 * One danger-coloured item. It closes the menu before calling onRemove, so the menu is gone by the
 * time the confirmation appears, and it is disabled while busy.
 */
@Composable
private fun ColumnScope.attachmentMenu(
    busy: Boolean,
    onRemove: (ServiceAttachment) -> Unit,
    attachment: ServiceAttachment,
    label: String,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(label, color = InUCarPalette.danger) },
        onClick = {
            menuOpen.value = false
            onRemove(attachment)
        },
        enabled = !busy,
    )
}

// Loads a thumbnail for small image attachments off the main thread; stays null otherwise.
@Composable
private fun rememberThumbnail(books: ServiceBooks, sha: String?, attachment: ServiceAttachment): State<Bitmap?> =
    key(books, sha, attachment.id) {
        // Keyed on books, the stored value and the attachment id, so a changed blob restarts the
        // load. Non-images, entries with no stored blob and images over 2 MiB (2,097,152 bytes)
        // return at once and keep the icon: a 3,000,000-byte photo shows only the icon.
        produceState<Bitmap?>(null) {
            val id = sha
            if (id == null || attachment.kind != "image" || attachment.size > 2 * 1024 * 1024) {
                return@produceState
            }
            // The permit is taken before the IO work and released in finally, so cancellation and
            // failures also return it.
            thumbnailReads.acquire()
            try {
                value = withContext(Dispatchers.IO) { loadThumbnail(books, id) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure leaves no bitmap, so the tile falls back to the kind icon.
                value = null
            } finally {
                thumbnailReads.release()
            }
        }
    }

/**
 * Decides how a preview is shown. The kind field alone decides image and PDF; text and office
 * formats are recognised only for kind "other", by extension. Examples: kind "other" with "csv"
 * gives Text, "xlsx" gives Office, and a null extension or kind "other" with "pdf" gives
 * Unsupported.
 */
fun servicePreviewFormat(kind: String, extension: String?): ServicePreviewFormat {
    return when {
        kind == "image" -> ServicePreviewFormat.Image
        kind == "pdf" -> ServicePreviewFormat.Pdf
        kind == "other" && extension in setOf("txt", "csv", "tsv", "json", "xml", "log", "md") -> ServicePreviewFormat.Text
        kind == "other" && extension in setOf("docx", "odt", "xlsx") -> ServicePreviewFormat.Office
        else -> ServicePreviewFormat.Unsupported
    }
}

/**
 * Only office documents put the open-original controls ahead of their text lines.
 */
fun serviceShowsOriginalFirst(format: ServicePreviewFormat): Boolean =
    format == ServicePreviewFormat.Office

/**
 * Turns raw bytes into display lines, or null when they should not be shown as text. Empty input
 * and anything over 256 KiB (262,144 bytes) are refused. A UTF-16 byte-order mark in either byte
 * order selects UTF-16; everything else is read as UTF-8.
 */
fun decodeServicePreviewText(bytes: ByteArray): List<String>? {
    if (bytes.isEmpty() || bytes.size > 256 * 1024) return null
    val charset = when {
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16
        else -> Charsets.UTF_8
    }
    // A fresh decoder reports malformed input instead of replacing it, so a binary file that is
    // not valid UTF-8 fails here and gives null rather than garbage text.
    val decoder = charset.newDecoder()
    val text = try {
        // A UTF-8 byte-order mark decodes to U+FEFF, so it is stripped from the front of the text.
        decoder.decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
    } catch (_: CharacterCodingException) {
        return null
    }
    if (text.isEmpty()) return null
    // Control characters other than tab, carriage return and line feed mark the content as binary
    // and reject it.
    if (text.any { it.isISOControl() && it !in "\t\r\n" }) return null
    // Empty lines are kept as single blank entries, and long lines are split into 2048-character
    // pieces: a 5000-character line becomes 2048, 2048 and 904 characters.
    return text.lineSequence()
        .flatMap { line -> if (line.isEmpty()) sequenceOf("") else line.chunkedSequence(2048) }
        .toList()
}

/**
 * Produces the preview state for one attachment. With no stored value it stays SourceMissing and
 * nothing is read. Otherwise it starts as Loading, observes the blob, and hands each emitted byte
 * array to loadAttachmentPreview together with the format, the cache directory and the extension.
 * collectLatest cancels an unfinished load when newer bytes arrive. The keys restart everything
 * when the book, stored value, attachment or format changes.
 */
@Composable
private fun rememberAttachmentPreview(
    books: ServiceBooks,
    sha: String?,
    attachment: ServiceAttachment,
    format: ServicePreviewFormat,
    extension: String?,
): State<AttachmentPreviewState> {
    val context = LocalContext.current
    val cacheDir = context.cacheDir
    return androidx.compose.runtime.key(
        books,
        sha,
        attachment.id,
        format,
    ) {
        produceState<AttachmentPreviewState>(
            initialValue = if (sha == null) {
                AttachmentPreviewState.SourceMissing
            } else {
                AttachmentPreviewState.Loading
            },
        ) {
            if (sha == null) return@produceState
            books.local.blobs.observe(sha)
                .catch {
                    // A failing blob source is shown the same as a missing one.
                    emit(null)
                }
                .collectLatest { bytes -> loadAttachmentPreview(bytes, format, cacheDir, extension) }
        }
    }
}

/**
 * Full-screen preview dialog. For protected attachments the window is marked secure, so its
 * contents are kept out of screenshots and non-secure displays. Opening the original is started
 * here and carried out by openOriginalAttachment, which receives the opening flag and the failure
 * state to work on.
 */
@Composable
private fun AttachmentPreview(
    books: ServiceBooks,
    sha: String?,
    attachment: ServiceAttachment,
    isProtected: Boolean,
    canOpenOriginal: () -> Boolean,
    originalHandoff: ServiceOriginalHandoff,
    openExternal: (Intent) -> Unit,
    close: () -> Unit,
) {
    val extension = serviceAttachmentExtension(attachment.fileName, attachment.name)
    val format = servicePreviewFormat(attachment.kind, extension)
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            securePolicy = if (isProtected) {
                SecureFlagPolicy.SecureOn
            } else {
                SecureFlagPolicy.Inherit
            },
        ),
    ) {
        val previewState = rememberAttachmentPreview(
            books = books,
            sha = sha,
            attachment = attachment,
            format = format,
            extension = extension,
        )
        val context = LocalContext.current
        val hapticFeedback = LocalHapticFeedback.current
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        // The latest check and launcher are read through updated state, so a coroutine started
        // before a recomposition still uses the current lambdas.
        val currentCanOpenOriginal = androidx.compose.runtime.rememberUpdatedState(canOpenOriginal)
        val currentOpenExternal = androidx.compose.runtime.rememberUpdatedState(openExternal)
        // Opening and failure states are keyed on the stored value and the attachment id, so they
        // reset when a different attachment or a newer blob is shown.
        val openingOriginal = androidx.compose.runtime.remember(sha, attachment.id) {
            androidx.compose.runtime.mutableStateOf(false)
        }
        val originalOpenFailure = androidx.compose.runtime.remember(sha, attachment.id) {
            androidx.compose.runtime.mutableStateOf<OriginalOpenFailure?>(null)
        }
        // A tap does nothing without a stored value, while an open is already in progress, or when
        // the caller's check fails at that moment. Otherwise it marks opening, clears the previous
        // failure and plays a haptic before launching the open in the dialog's scope.
        val startOpenOriginal = {
            val safeSha = sha
            if (safeSha != null && !openingOriginal.value && currentCanOpenOriginal.value()) {
                openingOriginal.value = true
                originalOpenFailure.value = null
                hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                scope.launch {
                    openOriginalAttachment(
                        books, safeSha, context, attachment, extension.orEmpty(), originalHandoff, close,
                        currentCanOpenOriginal, originalOpenFailure, currentOpenExternal, openingOriginal,
                    )
                }
            }
        }
        // The same action serves both as the primary and the secondary action of the canvas.
        val openAction = InUCarStateAction(stringResource(R.string.service_paper_open), startOpenOriginal)
        InUCarWarmCanvas(Modifier.fillMaxSize()) {
            attachmentPreviewCanvas(
                attachment, close, sha, openAction, openAction,
                { attachmentPreviewActions(openAction, openAction, startOpenOriginal, originalOpenFailure) },
                openingOriginal, previewState, originalOpenFailure, format,
            )
        }
    }
}

// Bottom area of the attachment preview: the failure notice, or the button opening the original.
@Composable
    private fun attachmentPreviewActions(
    action: InUCarStateAction,
    secondaryAction: InUCarStateAction,
    onClick: () -> Unit,
    failureState: MutableState<OriginalOpenFailure?>,
) {
    // When opening the original has failed, the notice replaces the open button and keeps the same
    // action available.
    if (attachmentFailure(failureState) != null) {
        AttachmentPreviewUnavailable(
            action = action,
            openFailure = attachmentFailure(failureState),
        )
    } else {
        InUCarButton(
            text = secondaryAction.label,
            onClick = onClick,
            modifier = Modifier.padding(InUCarSpacing.pageInset),
        )
    }
}

// Main canvas of the attachment preview: header plus the content for the current preview state.
@Composable
    private fun BoxScope.attachmentPreviewCanvas(
    attachment: ServiceAttachment,
    onClose: () -> Unit,
    sourcePath: String?,
    action: InUCarStateAction,
    secondaryAction: InUCarStateAction,
    originalContent: @Composable () -> Unit,
    loadingState: MutableState<Boolean>,
    previewState: State<AttachmentPreviewState>,
    failureState: MutableState<OriginalOpenFailure?>,
    previewFormat: ServicePreviewFormat,
) {
    // The header sits above a weighted stage that takes all the remaining height.
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        ServicePreviewHeader(name = attachment.name, close = onClose)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(InUCarPalette.stage),
            contentAlignment = Alignment.Center,
        ) {
            // While the original is being opened, a loading skeleton replaces every state except a
            // PDF document, whose pages stay up and handle loading on each page themselves.
            if (attachmentLoading(loadingState) && attachmentState(previewState) !is AttachmentPreviewState.Document) {
                AttachmentPreviewLoading()
            } else {
                when (val state = attachmentState(previewState)) {
                    AttachmentPreviewState.Loading -> AttachmentPreviewLoading()
                    AttachmentPreviewState.SourceMissing -> {
                        // The offline notice applies only when the record names a stored value and
                        // the device reports no active network. Because of the short-circuit, no
                        // network callback is registered when sourcePath is null.
                        val offlineSource = sourcePath != null && rememberServiceAttachmentOffline()
                        if (offlineSource) {
                            InUCarState(
                                kind = InUCarStateKind.Offline,
                                title = stringResource(R.string.service_paper_offline),
                                message = stringResource(R.string.service_paper_preview_unavailable),
                                modifier = Modifier
                                    .padding(InUCarSpacing.m)
                                    .verticalScroll(rememberScrollState()),
                            )
                        } else {
                            AttachmentPreviewUnavailable(
                                image = attachment.kind == "image",
                            )
                        }
                    }
                    // The content could not be decoded, so the unavailable state offers opening
                    // the original and shows any failure from that attempt.
                    AttachmentPreviewState.DecodeFailed -> {
                        AttachmentPreviewUnavailable(
                            image = attachment.kind == "image",
                            action = action,
                            openFailure = attachmentFailure(failureState),
                        )
                    }
                    // Formats that cannot be drawn in place show only the controls for opening the
                    // original, in a scrolling column.
                    AttachmentPreviewState.OriginalOnly -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                            content = { originalContent() },
                        )
                    }
                    is AttachmentPreviewState.Photo -> {
                        AttachmentZoomImage(
                            bitmap = state.bitmap,
                            description = attachment.name,
                        )
                    }
                    is AttachmentPreviewState.Document -> {
                        AttachmentPdfPages(
                            document = state,
                            action = secondaryAction,
                            openingOriginal = attachmentLoading(loadingState),
                            failure = attachmentFailure(failureState),
                        )
                    }
                    is AttachmentPreviewState.TextDocument -> {
                        // Office documents get the original controls as the first list item; other
                        // text formats show only their lines.
                        AttachmentTextDocument(
                            lines = state.lines,
                            originalControls = if (serviceShowsOriginalFirst(previewFormat)) originalContent else null,
                        )
                    }
                }
            }
        }
    }
}

// Lays out text lines in a selectable lazy column, optionally preceded by the original controls.
@Composable
private fun AttachmentTextDocument(
    lines: List<String>,
    originalControls: (@Composable () -> Unit)? = null,
) {
    // The selection container lets the user select and copy text across the lazy lines.
    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = InUCarSpacing.pageInset),
        ) {
            // The optional controls are the first item, so they scroll away with the text.
            originalControls?.let { content ->
                item { content() }
            }
            items(lines) { line ->
                AttachmentTextDocumentItem(line)
            }
        }
    }
}

/**
 * One text line, in a small monospace font, spanning the full width.
 */
@Composable
private fun AttachmentTextDocumentItem(line: String) {
    Text(
        text = line,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = InUCarSpacing.pageInset, vertical = 2.dp),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Header with the done button and the service name. On narrow widths or large font scales the
 * button is stacked above the title; otherwise both sit in one row and the title takes the rest
 * of the width.
 */
@Composable
private fun ServicePreviewHeader(name: String, close: () -> Unit) {
    val feedback = LocalHapticFeedback.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(InUCarSpacing.m)) {
        val stackHeader = maxWidth < InUCarLayout.entryMinimumWidth ||
            LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
        val done = @Composable {
            InUCarButton(
                text = stringResource(R.string.service_done),
                onClick = remember(feedback, close) { {
                    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                    close()
                } },
                modifier = Modifier.width(IntrinsicSize.Max),
            )
        }
        // The title takes its modifier as a parameter, so the row layout can give it the remaining
        // width with weight(1f) while the stacked layout passes a plain Modifier. Three lines at
        // most, then an ellipsis.
        val title = @Composable { modifier: Modifier ->
            Text(
                text = name,
                modifier = modifier.semantics { heading() },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = InUCarType.title,
            )
        }

        if (stackHeader) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                done()
                title(Modifier)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                done()
                title(Modifier.weight(1f))
            }
        }
    }
}

// Shows the PDF pages of an attachment in a vertical pager, with a page counter
// and previous and next buttons when there is more than one page.
@Composable
private fun AttachmentPdfPages(
    document: AttachmentPreviewState.Document,
    action: InUCarStateAction?,
    openingOriginal: Boolean,
    failure: OriginalOpenFailure?,
) {
    // The page count is read from the document; the coroutine scope drives the previous and next
    // buttons.
    val pagerState = rememberPagerState { document.pages }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        VerticalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { index ->
            key(document.renderer) {
                // Starts as null, meaning not loaded yet; the load restarts when the renderer or
                // the page index changes.
                val pageData by produceState<Result<AttachmentPdfPage>?>(
                    initialValue = null,
                    key1 = document.renderer,
                    key2 = index,
                ) {
                    loadAttachmentPdfPage(document, index)
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val currentPage = pageData
                    // && binds tighter than ||: the skeleton shows while the page is not loaded,
                    // or while it failed and the original is being opened, so a failed page is not
                    // reported during that attempt.
                    if (currentPage == null || currentPage.isFailure && openingOriginal) {
                        AttachmentPreviewLoading()
                    } else {
                        // A loaded page is labelled for accessibility with "page N of M" and, when
                        // extracted, its text; a failed page shows the unavailable state with the
                        // open action and any failure.
                        currentPage.getOrNull()?.let { page ->
                            AttachmentZoomImage(
                                bitmap = page.bitmap,
                                description = listOfNotNull(
                                    stringResource(R.string.service_paper_page, index + 1, document.pages),
                                    page.text,
                                ).joinToString("\n"),
                            )
                        } ?: AttachmentPreviewUnavailable(
                            action = action,
                            openFailure = failure,
                        )
                    }
                }
            }
        }
        // The navigation bar appears only for documents with two or more pages.
        if (document.pages > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(InUCarPalette.raised)
                    .padding(horizontal = InUCarSpacing.m),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The buttons step from the page the pager last settled on: on page index 0 of 5
                // the label reads 1, Previous is disabled and Next animates to index 1.
                val page = pagerState.settledPage
                IconButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(page - 1) } },
                    enabled = page > 0,
                ) { Icon(Icons.Default.NavigateBefore, contentDescription = null) }
                Text(
                    text = stringResource(R.string.service_paper_page, page + 1, document.pages),
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = false) {
                            // A polite live region lets screen readers announce page changes
                            // without interrupting other speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                    textAlign = TextAlign.Center,
                    style = InUCarType.dataSmall,
                )
                IconButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(page + 1) } },
                    enabled = page < document.pages - 1,
                ) { Icon(Icons.Default.NavigateNext, contentDescription = null) }
            }
        }
    }
}

/**
 * Pinch-zoom and pan view of a bitmap. The viewport is reset whenever the bitmap or the measured
 * container size changes, and each gesture hands zoom, pan, container size and bitmap size to
 * transformed. Panning is enabled only when zoomed beyond 1x, so at normal scale drags reach the
 * pager. Scale and offset are applied in a graphics layer, on top of the Fit layout.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AttachmentZoomImage(bitmap: Bitmap, description: String) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    var viewport by remember(bitmap, size) {
        mutableStateOf(ServiceAttachmentViewport())
    }
    val transform = rememberTransformableState { zoomChange, panChange, _ ->
        viewport = viewport.transformed(
            zoomChange,
            panChange,
            size,
            IntSize(bitmap.width, bitmap.height)
        )
    }
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { size = it }
            .transformable(
                state = transform,
                canPan = { viewport.scale > 1f }
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(), contentDescription = description,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = viewport.scale
                    scaleY = viewport.scale
                    translationX = viewport.offset.x
                    translationY = viewport.offset.y
                },
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Jumps the pager to the target page at once, without animation, in a coroutine launched in the
 * given scope.
 */
private fun pdfPageLaunchFirst(scope: CoroutineScope, state: androidx.compose.foundation.pager.PagerState, targetPage: Int): Unit =
    run { scope.launch { state.scrollToPage(targetPage) } }

/**
 * Same immediate jump as pdfPageLaunchFirst: the pager moves to the target page without animation.
 */
private fun pdfPageLaunchSecond(scope: CoroutineScope, state: androidx.compose.foundation.pager.PagerState, targetPage: Int): Unit =
    run { scope.launch { state.scrollToPage(targetPage) } }

/**
 * Opening the original is offered only for a locally present source, and then when the preview
 * failed, the format is office, or the format is unsupported. Examples: a local PDF that rendered
 * gives false; a local xlsx gives true; an unsupported file without a local source gives false.
 */
internal fun serviceOffersOriginal(
    format: ServicePreviewFormat,
    localSource: Boolean,
    previewFailed: Boolean
): Boolean = localSource &&
    (previewFailed ||
        serviceShowsOriginalFirst(format) ||
        format == ServicePreviewFormat.Unsupported)

internal fun serviceOriginalMimeType(
    kind: String,
    extension: String?,
    systemMime: (String) -> String?
): String = when {
    kind == "pdf" -> "application/pdf"
    extension == "txt" -> "text/plain"
    extension == "csv" -> "text/csv"
    extension == "docx" ->
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

    extension == "odt" -> "application/vnd.oasis.opendocument.text"
    extension == "xlsx" ->
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    else -> extension?.let(systemMime)
        ?: if (kind == "image") "image/*" else "application/octet-stream"
}

/**
 * Builds a view intent for a local file through FileProvider. The authority is the package name
 * plus ".garage.photos", and name is passed as the display name receivers see. The URI is also set
 * as clip data with a read grant, so the viewing app can read this one file without broader
 * storage access.
 */
internal fun serviceOriginalIntent(
    context: Context,
    file: File,
    name: String,
    kind: String,
    extension: String?
): Intent {
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.garage.photos", file, name
    )
    val mimeType = serviceOriginalMimeType(
        kind, extension, MimeTypeMap.getSingleton()::getMimeTypeFromExtension
    )
    return Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).apply {
        clipData = ClipData.newRawUri(name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * Revokes the read grant when a URI is given, and deletes the file in finally, so the file is
 * removed even when revoking throws.
 */
internal fun releaseServiceOriginal(context: Context, file: File, uri: Uri?) {
    try {
        uri?.let { context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    } catch (e: SecurityException) {
        // Revoking is best effort; the file is deleted either way.
    } finally {
        file.delete()
    }
}

/**
 * Takes the extension from the stored file name first and from the display name second,
 * lowercased. Only 1 to 10 lowercase letters or digits count. Example: file "id" (no dot, giving
 * "") and display name "Scan.JPG" give "jpg"; when neither matches, the result is null.
 */
internal fun serviceAttachmentExtension(fileName: String, displayName: String): String? {
    return sequenceOf(fileName, displayName).map {
        it.substringAfterLast('.', "").lowercase(Locale.ROOT)
    }.firstOrNull { it.matches(Regex("[a-z0-9]{1,10}")) }
}

/**
 * Reports whether the device currently has no default network, updating as connectivity changes.
 * Without a ConnectivityManager it reports online. onAvailable marks online, onUnavailable marks
 * offline, and onLost checks again, since another network may remain. After registration the value
 * is read once more to cover a change between the first read and the callback starting.
 */
@Composable
private fun rememberServiceAttachmentOffline(): Boolean {
    val context = LocalContext.current
    val manager = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
        ?: return false
    val offline = remember(manager) { mutableStateOf(offlineNow(manager)) }
    DisposableEffect(manager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                offline.value = false
            }
            override fun onLost(network: Network) {
                offline.value = offlineNow(manager)
            }
            override fun onUnavailable() {
                offline.value = true
            }
        }
        val registered = runCatching {
            // Callbacks are delivered on the main looper, so the state is written on the UI
            // thread. If registering throws, the first reading stays and nothing is unregistered
            // later.
            manager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        }.isSuccess
        if (registered) offline.value = offlineNow(manager)
        onDispose {
            if (registered) runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }
    return offline.value
}

/**
 * Any exception from the query, such as a missing permission, gives false, meaning the device is
 * treated as online.
 */
internal fun offlineNow(manager: ConnectivityManager) =
    runCatching { manager.activeNetwork == null }.getOrDefault(false)

/**
 * Full-size skeleton with the loading text, shown while preview content or an opening original is
 * pending.
 */
@Composable
private fun AttachmentPreviewLoading() {
    InUCarMediaSkeleton(
        Modifier.fillMaxSize(),
        stringResource(R.string.service_paper_loading),
    )
}

/**
 * Error state for a preview that cannot be shown. A missing viewer app is reported ahead of the
 * image-specific unreadable message; other cases have no message. Scrolling is on by default so
 * long text still fits on small screens.
 */
@Composable
private fun AttachmentPreviewUnavailable(
    image: Boolean = false,
    action: InUCarStateAction? = null,
    openFailure: OriginalOpenFailure? = null,
    scroll: Boolean = true,
) {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(if (image) R.string.service_photo_preview_unavailable else R.string.service_paper_preview_unavailable),
        Modifier.padding(InUCarSpacing.m)
            .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
        message = when {
            openFailure == OriginalOpenFailure.NoViewer -> stringResource(R.string.service_attachment_no_viewer)
            image -> stringResource(R.string.service_paper_unreadable)
            else -> null
        },
        action = action,
    )
}

/**
 * PdfRenderer needs a seekable descriptor, so the bytes are written to a temp file in the cache
 * and opened read-only. The file is deleted in finally on every path; an already opened descriptor
 * keeps reading the unlinked data. If the renderer cannot be built, the descriptor is closed
 * before rethrowing; on success it is left open for the renderer.
 */
internal fun openAttachmentPdf(cache: File, bytes: ByteArray): PdfRenderer {
    val file = File.createTempFile("service-preview-", ".pdf", cache)
    try {
        file.writeBytes(bytes)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return try {
            PdfRenderer(descriptor)
        } catch (error: Exception) {
            descriptor.close()
            throw error
        }
    } finally {
        file.delete()
    }
}

/**
 * Text extraction from API 35 on: all text parts joined with new lines, with blank results and any
 * failure turned into null.
 */
@RequiresApi(35)
private fun PdfRenderer.Page.attachmentPdfText() = runCatching {
    textContents.joinToString("\n") { it.text }.ifBlank { null }
}.getOrNull()

/**
 * Renders one page on the IO dispatcher, synchronised on the renderer because it allows only one
 * open page at a time. The longer side is scaled to 2048 px: a 612 × 792 page gives a scale of
 * 2048/792 ≈ 2.586 and a 1582 × 2048 bitmap. Each side is at least 1 px. The bitmap is painted
 * white first, so transparent page areas show as paper rather than as the dark stage.
 */
internal suspend fun PdfRenderer.renderAttachmentPdfPage(index: Int) =
    withContext(Dispatchers.IO) {
        synchronized(this@renderAttachmentPdfPage) {
            openPage(index).use { page ->
                // Scale so the longer side is 2048 px.
                val scale = 2048.0 /
                    maxOf(page.width, page.height)
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                )
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                AttachmentPdfPage(
                    bitmap,
                    if (Build.VERSION.SDK_INT >= 35) page.attachmentPdfText() else null,
                )
            }
        }
    }

/**
 * Imports items one at a time and stops at the first failure, which it returns; items before it
 * stay imported. Example: for three items where the second is TooLarge, the third is never tried
 * and TooLarge is returned. An empty list returns null.
 */
internal suspend fun <T> importServiceAttachments(
    items: List<T>,
    put: suspend (T) -> AttachmentImportFailure?,
): AttachmentImportFailure? {
    for (item in items) put(item)?.let { return it }
    return null
}

/**
 * The 24-hour hours-and-minutes formatter that servicePhotoNameParts applies to a photo's capture
 * time.
 */
private val ServicePhotoTime: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", AppLanguage.Russian.formatLocale)

/**
 * Splits an instant into the Russian day-and-month text and the HH:mm time in the given zone;
 * readAttachment puts both into a photo's display name.
 */
fun servicePhotoNameParts(instant: Instant, zone: ZoneId): Pair<String, String> {
    val dateTime = instant.atZone(zone)
    return AppLanguage.Russian.dayMonth(dateTime.toLocalDate()) to
            dateTime.format(ServicePhotoTime)
}

/**
 * Copies one picked URI into blob storage on the IO dispatcher and describes it as an attachment,
 * returning it together with the stored value. Photos go through importGaragePhoto; their blob is
 * read back only to record the size, and they are named from the capture date and time with
 * fileName "<id>.jpg". Other files keep a cleaned display name and their extension, and are
 * classified as pdf, image or other.
 */
internal suspend fun readAttachment(
    context: Context,
    books: ServiceBooks,
    uri: Uri,
    photo: Boolean,
): Pair<ServiceAttachment, String> = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val id = books.local.newId()
    val createdAt = Instant.now()
    if (photo) {
        val stored = importGaragePhoto(resolver, uri, books.local.blobs)
        val bytes = books.local.blobs.read(stored)
            ?: throw IOException("Missing image")
        val (date, time) = servicePhotoNameParts(createdAt, ZoneId.systemDefault())
        val disk = context.getString(R.string.service_photo_filename, date, time)
        return@withContext Pair(
            ServiceAttachment(
                id = id,
                fileName = "$id.jpg",
                name = disk,
                kind = "image",
                size = bytes.size,
                addedAt = createdAt,
            ),
            stored,
        )
    }

    // The provider may return no cursor or an empty one; either way the display name is null, and
    // a generic name is used below.
    val cursor: Cursor? = resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )
    val source = cursor?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    val extension = source
        ?.substringAfterLast('.', missingDelimiterValue = "")
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.matches(Regex("[a-z0-9]{1,10}")) }
        .orEmpty()
    // A provider that reports no type yields an empty string, so classification then rests on the
    // extension alone.
    val mime = resolver.getType(uri).orEmpty()
    // PDF is checked before images, by extension or MIME type: "scan.PDF" with no reported type
    // becomes "pdf", and "photo.bin" reported as "image/png" becomes "image".
    val type = when {
        extension == "pdf" || mime == "application/pdf" -> "pdf"
        extension in setOf("jpg", "jpeg", "png", "heic", "heif", "gif", "tiff", "webp") ||
            mime.startsWith("image/") -> "image"
        else -> "other"
    }
    val paperName = when (type) {
        "pdf" -> R.string.service_paper_pdf
        "image" -> R.string.service_paper_photo
        else -> R.string.service_paper_file
    }
    // The display name is passed through cleaned with a limit of 80; a blank result falls back to
    // the generic PDF, photo or file label for the detected type.
    val disk = source.orEmpty().cleaned(80).ifBlank { context.getString(paperName) }
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val data = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        // Reads in 64 KiB chunks and checks the total before each write, so input over 40 MiB
        // (41,943,040 bytes) is refused before that memory is used.
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            // Attachments are limited to 40 MiB.
            if (data.size() + read > 40 * 1024 * 1024) {
                throw AttachmentTooLarge()
            }
            data.write(buffer, 0, read)
        }
        data.toByteArray()
    } ?: throw IOException("Missing attachment")
    // Zero-byte content is refused, so no empty blob is stored.
    if (bytes.isEmpty()) {
        throw IOException("Empty attachment")
    }
    // Without a usable extension the stored file name is the bare id.
    val fileName = if (extension.isEmpty()) id else "$id.$extension"
    val stored = try {
        books.local.blobs.put(bytes)
    } catch (cause: IOException) {
        throw AttachmentWriteFailure(cause)
    }
    Pair(
        ServiceAttachment(
            id = id,
            fileName = fileName,
            name = disk,
            kind = type,
            size = bytes.size,
            addedAt = createdAt,
        ),
        stored,
    )
}

/**
 * Reads the stored blob and decodes it through decodeGaragePhoto; rememberThumbnail calls this on
 * the IO dispatcher.
 */
private suspend fun loadThumbnail(books: ServiceBooks, sha: String): Bitmap? = decodeGaragePhoto(books.local.blobs.read(sha))

/**
 * Reads the current open-original failure, or null when there is none.
 */
private fun attachmentFailure(state: MutableState<OriginalOpenFailure?>): OriginalOpenFailure? = state.value

/**
 * Reads whether the original is currently being opened.
 */
private fun attachmentLoading(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads the preview state currently held by the produced state.
 */
private fun attachmentState(state: State<AttachmentPreviewState>): AttachmentPreviewState = state.value

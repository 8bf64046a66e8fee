package ru.rennono.inucar.feature.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

/**
 * Shared by every caller in this file, so at most two thumbnail reads hold a permit at once.
 */
private val thumbnailReads = Semaphore(2)

/**
 * Fixed Russian locale and 24-hour clock, whatever the device language, so 2:05 PM shows as
 * "14:05".
 */
private val servicePhotoTime: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm", AppLanguage.Russian.formatLocale)

fun serviceCameraResult(
    success: Boolean,
    pendingCapture: Boolean,
    currentScope: Boolean,
    byteCount: Long,
): ServiceCameraResult = when {
    // Cancellation is checked before size, so a stale or abandoned capture is Cancelled even with
    // zero bytes. Unreadable only covers a successful, current capture with no bytes.
    !success || !pendingCapture || !currentScope -> ServiceCameraResult.Cancelled
    byteCount <= 0 -> ServiceCameraResult.Unreadable
    else -> ServiceCameraResult.Captured
}

/**
 * When row is null, rowId must be passed explicitly, or the default throws IllegalStateException.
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
    val detailing = list == detailingList
    val locked = protected && host.papersLocked
    val current = host.isCurrent()
    if (locked) SecureServicePapersWindow()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Rebuilt whenever a key changes. It starts visible-to-request only if the screen is already
    // resumed.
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
        remember(books, rowId, locked, current) { mutableStateOf<String?>(null) }
    } else {
        rememberSaveable(books, rowId, current) { mutableStateOf<String?>(null) }
    }
    var deleting by remember(rowId, locked) { mutableStateOf<ServiceAttachment?>(null) }
    // Output target of a camera capture that has not returned yet.
    var pendingCapture by rememberSaveable(rowId) { mutableStateOf<Uri?>(null) }
    // Set while a picker or the camera is open outside the app.
    val pendingImport = rememberSaveable(rowId) { mutableStateOf<String?>(null) }
    val handoff = remember(context, books, list, rowId, protected, locked, lifecycle, current) {
        ServiceOriginalHandoff()
    }
    // A key change creates a new handoff, and this releases the previous one.
    DisposableEffect(handoff) { onDispose { handoff.release() } }
    var adding by remember(rowId, locked) { mutableStateOf(false) }
    var addingPhoto by remember { mutableStateOf(false) }
    // String resource of the last import failure, 0 when there is none.
    val importError = rememberSaveable(rowId) { mutableIntStateOf(0) }
    val importing = remember { mutableStateOf(false) }
    var launching by remember { mutableStateOf(false) }
    val removing = remember(rowId) { mutableStateOf(false) }
    var removingPhoto by remember(rowId) { mutableStateOf(false) }
    val importScope = rememberCoroutineScope()
    val mutation = rememberServiceMutation()
    // host.papersLocked is read at pause time rather than the captured locked value. Preview,
    // delete confirmation and the add dialog are dropped so nothing protected stays open in the
    // background.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        if (protected && host.papersLocked) {
            preview = null
            deleting = null
            adding = false
        }
        access.value = access.value.onStop()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { access.value = access.value.onStart() }
    val unlockPapers = host.unlockPapers
    // While a picker, the camera or an original is open, no automatic unlock is requested.
    // Returning from it would otherwise prompt straight away.
    val externalActivityPending = pendingImport.value != null || handoff.pending
    LaunchedEffect(unlockPapers, access.value.canRequest, autoAttempted.value, externalActivityPending, current) {
        if (current && !autoAttempted.value && unlockPapers != null &&
            access.value.canRequest && !externalActivityPending
        ) {
            // Marked before the request, so recompositions during the prompt do not send a second
            // one.
            autoAttempted.value = true
            requestUnlock(unlockPapers, host, detailing, access)
        }
    }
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
    val picked = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { selected ->
        importSelection(host, mutation, pendingImport, importError, importing, removing, context, books, beforeFirstImport, list, rowId, feedback, "files", selected, false)
    }
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { selected ->
        importSelection(host, mutation, pendingImport, importError, importing, removing, context, books, beforeFirstImport, list, rowId, feedback, "photos", selected, true)
    }
    val takePicture = remember {
        ServiceTakePicture()
    }
    val pickPhoto = rememberLauncherForActivityResult(takePicture) { success ->
        val capture = pendingCapture
        // Both pending values are cleared before checking success, so a cancelled capture still
        // ends externalActivityPending.
        pendingCapture = null
        pendingImport.value = null
        if (success && capture != null && host.isCurrent()) {
            importSelection(host, mutation, pendingImport, importError, importing, removing, context, books, beforeFirstImport, list, rowId, feedback, "camera", listOf(capture), true)
        }
    }
    // Keyed on handoff so each handoff gets its own launcher, and its result releases that
    // handoff.
    val original = key(handoff) {
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { handoff.release() }
    }
    // A camera is usable when the device declares one or some app handles image capture.
    val cameraAvailable = remember(context) {
        val pm = context.packageManager
        // Falls back to any app handling image capture, for devices that declare no camera
        // feature.
        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(pm) != null
    }
    // This return comes after every launcher and lifecycle effect is registered. Returning earlier
    // would drop a launcher while the papers are locked, and a result arriving then would be lost.
    if (!current || !access.value.visible) return
    // Newest first; equal addedAt values fall back to id descending so the order stays stable.
    val attachments = remember(row?.item) {
        row?.item?.array("attachments").orEmpty().map { ServiceAttachment.from(it.jsonObject) }
            .sortedWith(compareByDescending<ServiceAttachment> { it.addedAt }.thenByDescending { it.id })
    }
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
    if (detailing) {
        ServiceAttachmentShelf(R.string.service_photos, orderedDetailingPhotos(attachments), row, books, busy, importing.value, onOpen, onRemove) {
            addingPhoto = true
            adding = true
        }
    }
    // On the detailing list, images live only on the photo shelf; elsewhere every attachment is a
    // paper.
    ServiceAttachmentShelf(R.string.service_papers, attachments.filterNot { detailing && it.kind == "image" }, row, books, busy, importing.value, onOpen, onRemove) {
        addingPhoto = false
        adding = true
    }
    if (detailing && attachments.any { it.kind == "image" }) {
        ServiceNote(stringResource(R.string.service_paper_photos_hint))
    }
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                InUCarButton(stringResource(R.string.service_cancel), { adding = false }, style = InUCarButtonStyle.Text)
            },
            title = { Text(stringResource(if (addingPhoto) R.string.service_photo_add else R.string.service_paper_add)) },
            text = {
                Column {
                    if (!addingPhoto) {
                        InUCarButton(stringResource(R.string.service_paper_choose), {
                            adding = false
                            importError.intValue = 0
                            pendingImport.value = "files"
                            picked.launch(arrayOf("*/*"))
                        })
                    }
                    // In the detailing papers dialog only the file chooser is offered; photos go
                    // through the photo shelf.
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
                                    // The capture URI is created off the click. Screen and host
                                    // state are checked again after it, because the user may have
                                    // left meanwhile.
                                    importScope.launch {
                                        try {
                                            val uri = createServiceCaptureUri(context)
                                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && host.isCurrent()) {
                                                // Set before launch and saved across process death,
                                                // so the result callback can find the target.
                                                pendingCapture = uri
                                                pendingImport.value = "camera"
                                                pickPhoto.launch(uri)
                                            }
                                        } finally {
                                            // Cleared even if creating the URI throws, or the
                                            // camera button would stay disabled.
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
    // A failed removal takes precedence. Import errors show only when no removal is in progress.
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
    // A preview whose attachment is no longer in the list simply disappears.
    attachments.firstOrNull { it.id == preview }?.let { attachment ->
        val stored = row?.record?.attachments?.get(attachment.fileName)
        // Changing the stored file or the lock state restarts the preview with fresh state.
        key(books, rowId, locked, attachment.id, stored) {
            AttachmentPreview(
                books,
                stored,
                attachment,
                protected,
                {
                    // Re-evaluated on each check, so the preview stops showing once it is
                    // replaced, locked, paused or handed off.
                    preview == attachment.id && access.value.visible && host.isCurrent() &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !handoff.pending
                },
                handoff,
                { original.launch(it) },
            ) { preview = null }
        }
    }
    deleting?.let { attachment ->
        ServiceConfirm(
            if (detailing && attachment.kind == "image") R.string.service_photo_remove_title else R.string.service_paper_remove,
            stringResource(R.string.service_paper_remove_text, attachment.name),
            onDismiss = { deleting = null },
        ) {
            // The dialog closes even when removal is refused because the screen is hidden or no
            // longer current.
            deleting = null
            if (access.value.visible && host.isCurrent()) {
                removing.value = true
                removingPhoto = attachment.kind == "image"
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                mutation.launch { books.removeAttachment(list, rowId, attachment) }
            }
        }
    }
}

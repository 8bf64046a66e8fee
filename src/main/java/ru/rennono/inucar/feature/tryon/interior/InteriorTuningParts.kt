package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import java.io.File
import java.util.Arrays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.tryon.LocalTryOnCameraRequest
import ru.rennono.inucar.feature.tryon.TryOnAllowance
import ru.rennono.inucar.feature.tryon.TryOnPhotos
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind

/** Text colour of the interior dialogs. */
internal val Ink: Color get() = InUCarPalette.primaryText

/** The account's receipts keep the look of a signed-in user; a guest's look lives in [store]. */
internal fun loadInteriorLook(receipts: FileInteriorReceipts?, store: InteriorLookStore): InteriorLook =
    receipts?.look() ?: store.load()

/**
 * Brings back the receipt still waiting on the server with its photo; an unreadable receipt only
 * raises the flag that blocks input.
 */
internal suspend fun restorePending(
    onPhoto: (InteriorPhoto) -> Unit,
    receipts: FileInteriorReceipts,
    pendingReceipt: MutableState<InteriorReceipt?>,
    look: MutableState<InteriorLook>,
    pendingUnreadable: MutableState<Boolean>,
    photo: InteriorPhoto?,
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            val interior = receipts.pending() ?: return@withContext null
            // The shown photo is reused when it is the pending one; otherwise it is rebuilt from the stored JPEG.
            val restored = if (photo != null && Arrays.equals(photo.jpeg, interior.jpeg)) photo
            else InteriorPhoto(interior.jpeg, TryOnPhotos.preview(interior.jpeg, 1440))
            interior.receipt to restored
        }
        pendingReceipt.value = saved?.first
        if (saved != null) {
            look.value = saved.first.look
            onPhoto(saved.second)
        }
        pendingUnreadable.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        pendingUnreadable.value = true
    }
}

/** Back from the console: an open zone or preset panel returns to the kit first, then the screen closes. */
internal fun handleBackFromConsole(onBack: () -> Unit, consoleSelection: MutableState<InteriorConsoleSelection>) {
    val selection = consoleSelection.value
    if (selection.panel != InteriorConsolePanel.Kit) consoleSelection.value = selection.copy(panel = InteriorConsolePanel.Kit)
    else onBack()
}

/** Drops the receipt waiting on the server and shows what is stored now. */
internal fun resetWaiting(
    service: InteriorTryOnService?,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pendingPhoto: MutableState<InteriorPhoto?>,
    submitError: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    photo: InteriorPhoto?,
    onPhoto: (InteriorPhoto) -> Unit,
    receipts: FileInteriorReceipts?,
    pendingReceipt: MutableState<InteriorReceipt?>,
    look: MutableState<InteriorLook>,
    pendingUnreadable: MutableState<Boolean>,
    storeError: MutableState<Boolean>,
    key: String?,
) {
    showReset.value = false
    // A second reset while one is running does nothing, so resets never overlap.
    if (service == null || receipts == null || working.value) return
    working.value = true
    errorMessage.value = null
    submitError.value = null
    cancelTarget.value = null
    scope.launch {
        try {
            if (key != null) service.reset(key) else withContext(Dispatchers.IO) { receipts.pending()?.receipt?.key }?.let { service.reset(it) }
            restorePending(onPhoto, receipts, pendingReceipt, look, pendingUnreadable, photo)
            pendingPhoto.value?.let(onPhoto)
            pendingPhoto.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unreadable receipt that cannot be removed either leaves the stored data as it is.
            storeError.value = true
        } finally {
            working.value = false
        }
    }
}

/** Hides the error; the receipt stays pending for a later attempt. */
internal fun dismissError(
    message: String,
    service: InteriorTryOnService?,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pendingPhoto: MutableState<InteriorPhoto?>,
    submitError: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    photo: InteriorPhoto?,
    onPhoto: (InteriorPhoto) -> Unit,
    receipts: FileInteriorReceipts?,
    pendingReceipt: MutableState<InteriorReceipt?>,
    look: MutableState<InteriorLook>,
    pendingUnreadable: MutableState<Boolean>,
    storeError: MutableState<Boolean>,
) {
    if (errorMessage.value == message) errorMessage.value = null
    submitError.value = null
}

/** Gives up the submission the server does not know: its receipt is reset. */
internal fun cancelAction(
    message: String,
    service: InteriorTryOnService?,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pendingPhoto: MutableState<InteriorPhoto?>,
    submitError: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    photo: InteriorPhoto?,
    onPhoto: (InteriorPhoto) -> Unit,
    receipts: FileInteriorReceipts?,
    pendingReceipt: MutableState<InteriorReceipt?>,
    look: MutableState<InteriorLook>,
    pendingUnreadable: MutableState<Boolean>,
    storeError: MutableState<Boolean>,
) {
    val key = cancelTarget.value ?: pendingReceipt.value?.key
    errorMessage.value = null
    resetWaiting(
        service, scope, working, showReset, errorMessage, pendingPhoto, submitError, cancelTarget, photo, onPhoto,
        receipts, pendingReceipt, look, pendingUnreadable, storeError, key,
    )
}

/** Sends the stored submission again under its own key. */
internal fun resubmitAction(
    message: String,
    photo: InteriorPhoto?,
    offline: Boolean,
    sessionOffline: Boolean,
    service: InteriorTryOnService?,
    fixture: InteriorFixture?,
    onOpenProfile: () -> Unit,
    studioStamp: Boolean,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    pendingReceipt: MutableState<InteriorReceipt?>,
    restoring: Boolean,
    loaded: MutableState<Boolean>,
    pendingUnreadable: MutableState<Boolean>,
    look: MutableState<InteriorLook>,
    working: MutableState<Boolean>,
    photoBusy: MutableState<Boolean>,
    receipts: FileInteriorReceipts?,
    store: InteriorLookStore,
    storeError: MutableState<Boolean>,
    studio: MutableState<Boolean>,
    renderPending: MutableState<Boolean>,
    returnToRenderButton: MutableState<Boolean>,
    pendingPhoto: MutableState<InteriorPhoto?>,
    submitError: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    errorMessage: MutableState<String?>,
    api: InteriorRenderApi?,
    handle: SessionHandle?,
    result: MutableState<InteriorResult?>,
    onPhoto: (InteriorPhoto) -> Unit,
) {
    val key = cancelTarget.value ?: pendingReceipt.value?.key
    errorMessage.value = null
    val activeService = service ?: return
    if (key == null || working.value || restoring || !loaded.value) return
    working.value = true
    renderPending.value = true
    submitError.value = null
    scope.launch {
        try {
            val done = renderInteriorOnline(offline || sessionOffline) { activeService.resume(key, resubmit = true) }
            if (done != null) {
                result.value = done
                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            }
            cancelTarget.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            submitError.value = interiorIssue(e).name
        } finally {
            if (receipts != null) restorePending(onPhoto, receipts, pendingReceipt, look, pendingUnreadable, photo)
            working.value = false
            renderPending.value = false
            returnToRenderButton.value = true
        }
    }
}

/**
 * The render shelf under the console: the try-on button (or sign-in without a session), the
 * reset of a waiting receipt and the feedback of the last attempt.
 */
@Composable
internal fun renderResultContent(
    photo: InteriorPhoto?,
    api: InteriorRenderApi?,
    fixture: InteriorFixture?,
    loaded: MutableState<Boolean>,
    restoring: Boolean,
    receipts: FileInteriorReceipts?,
    store: InteriorLookStore,
    storeError: MutableState<Boolean>,
    offline: Boolean,
    sessionOffline: Boolean,
    service: InteriorTryOnService?,
    onOpenProfile: () -> Unit,
    studioStamp: Boolean,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    handle: SessionHandle?,
    onPhoto: (InteriorPhoto) -> Unit,
    requester: FocusRequester,
    pendingUnreadable: MutableState<Boolean>,
    look: MutableState<InteriorLook>,
    working: MutableState<Boolean>,
    photoBusy: MutableState<Boolean>,
    pendingReceipt: MutableState<InteriorReceipt?>,
    studio: MutableState<Boolean>,
    renderPending: MutableState<Boolean>,
    returnToRenderButton: MutableState<Boolean>,
    pendingPhoto: MutableState<InteriorPhoto?>,
    submitError: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    errorMessage: MutableState<String?>,
    result: MutableState<InteriorResult?>,
    showResetDialog: MutableState<Boolean>,
) {
    val issue = remember { mutableStateOf<InteriorIssue?>(null) }
    val failure = remember { mutableStateOf<InteriorFailure?>(null) }
    val allowance = remember { mutableStateOf<TryOnAllowance?>(null) }
    // An edit of the look starts over: the last attempt's message no longer applies.
    LaunchedEffect(look.value) { issue.value = null; failure.value = null; allowance.value = null }
    val canAuthorize = api != null || fixture != null
    val canRender = loaded.value && !restoring && !photoBusy.value && !pendingUnreadable.value && photo != null &&
        (look.value.hasSelection || pendingReceipt.value != null) && interiorPhotoActionsEnabled(working.value, photoBusy.value)
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        InteriorTryOnShelf(
            hasPhoto = photo != null,
            canRender = canRender || (!canAuthorize && !working.value),
            working = working.value,
            pending = pendingReceipt.value != null,
            canAuthorize = canAuthorize,
            onRender = {
                if (!canAuthorize) onOpenProfile()
                else if (photo != null) renderInterior(
                    photo, look.value, studio.value, offline || sessionOffline, fixture, service, api, handle, haptic, scope,
                    working, renderPending, issue, failure, allowance, result, errorMessage, cancelTarget,
                    returnToRenderButton, receipts, onPhoto, pendingReceipt, look, pendingUnreadable,
                )
            },
            onReset = if (pendingReceipt.value != null && service != null) ({ showResetDialog.value = true }) else null,
            modifier = Modifier.focusRequester(requester),
        )
        issue.value?.let { shown ->
            InteriorFeedback(shown, failure.value, studioStamp, allowance.value, onOpenProfile)
        }
    }
}

/** One render attempt: the fixture's, or the service's with the account's receipt. */
private fun renderInterior(
    photo: InteriorPhoto,
    look: InteriorLook,
    studioStamp: Boolean,
    offline: Boolean,
    fixture: InteriorFixture?,
    service: InteriorTryOnService?,
    api: InteriorRenderApi?,
    handle: SessionHandle?,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    renderPending: MutableState<Boolean>,
    issue: MutableState<InteriorIssue?>,
    failure: MutableState<InteriorFailure?>,
    allowance: MutableState<TryOnAllowance?>,
    result: MutableState<InteriorResult?>,
    errorMessage: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    returnToRenderButton: MutableState<Boolean>,
    receipts: FileInteriorReceipts?,
    onPhoto: (InteriorPhoto) -> Unit,
    pendingReceipt: MutableState<InteriorReceipt?>,
    lookState: MutableState<InteriorLook>,
    pendingUnreadable: MutableState<Boolean>,
) {
    if (working.value) return
    working.value = true
    renderPending.value = true
    issue.value = null
    failure.value = null
    allowance.value = null
    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    scope.launch {
        try {
            val done = renderInteriorOnline(offline) {
                fixture?.render?.invoke(photo, look) ?: checkNotNull(service).render(photo.jpeg, look, studioStamp)
            }
            result.value = done
        } catch (e: CancellationException) {
            throw e
        } catch (missing: InteriorSubmissionMissing) {
            // The server does not know the stored key: the user resubmits or cancels in the dialog.
            cancelTarget.value = missing.key
            errorMessage.value = missing.key
        } catch (e: Exception) {
            val found = interiorIssue(e)
            issue.value = found
            failure.value = e as? InteriorFailure
            // A spent quota shows the allowance with its invite link.
            if (found == InteriorIssue.Quota && api != null && handle != null) {
                allowance.value = runCatching { api.shared.wallet(handle.accountId).allowance }.getOrNull()
            }
        } finally {
            if (receipts != null) restorePending(onPhoto, receipts, pendingReceipt, lookState, pendingUnreadable, photo)
            working.value = false
            renderPending.value = false
            returnToRenderButton.value = true
        }
    }
}

/**
 * The tuning page: the cabin photo with its zones, the console and the render shelf ([content]),
 * which scrolls with the page in the large layout and is pinned below it otherwise.
 */
@Composable
internal fun renderWarmCanvas(
    scope: BoxScope,
    scrollState: ScrollState,
    large: Boolean,
    service: InteriorTryOnService?,
    photo: InteriorPhoto?,
    blocking: Boolean,
    restoring: Boolean,
    restoringPhoto: Boolean,
    onPhoto: (InteriorPhoto) -> Unit,
    consoleSelection: MutableState<InteriorConsoleSelection>,
    fixture: InteriorFixture?,
    receipts: FileInteriorReceipts?,
    store: InteriorLookStore,
    storeError: MutableState<Boolean>,
    content: @Composable () -> Unit,
    loaded: MutableState<Boolean>,
    pendingUnreadable: MutableState<Boolean>,
    working: MutableState<Boolean>,
    showResetDialog: MutableState<Boolean>,
    photoBusy: MutableState<Boolean>,
    pendingPhoto: MutableState<InteriorPhoto?>,
    submitError: MutableState<String?>,
    cancelTarget: MutableState<String?>,
    look: MutableState<InteriorLook>,
    onOpenProfile: () -> Unit,
    studio: MutableState<Boolean>,
) = with(scope) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val jobScope = rememberCoroutineScope()
    val error = remember { mutableStateOf<Int?>(null) }
    val galleryOpen = remember { mutableStateOf(false) }
    val requestingCamera = remember { mutableStateOf(false) }
    val pendingCamera = remember { mutableStateOf<String?>(null) }
    val chooseSource = remember { mutableStateOf(false) }
    val locked = rememberUpdatedState(blocking)
    // A photo picked while a receipt waits is kept aside until the receipt is resolved.
    val onImportChanged = rememberUpdatedState<(Boolean) -> Unit> { busy -> photoBusy.value = busy }
    val accept: (InteriorPhoto) -> Unit = { picked -> if (blocking) pendingPhoto.value = picked else onPhoto(picked) }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        galleryOpen.value = false
        if (uri != null) importInteriorPhoto(context, uri, false, jobScope, photoBusy, error, accept)
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved: Boolean ->
        val target = pendingCamera.value?.let(Uri::parse)
        pendingCamera.value = null
        if (target != null) {
            if (saved) importInteriorPhoto(context, target, true, jobScope, photoBusy, error, accept)
            else jobScope.launch { deleteCameraUri(context, target) }
        }
    }
    val requestCamera = LocalTryOnCameraRequest.current
    val onCamera = OpenCameraClick(
        restoringPhoto, haptics, requestCamera, locked, photoBusy, galleryOpen, requestingCamera, pendingCamera,
        chooseSource, error, onImportChanged, context, camera, jobScope,
    )
    val onGallery = OpenGalleryClick(
        restoringPhoto, haptics, gallery, locked, photoBusy, galleryOpen, requestingCamera, pendingCamera,
        chooseSource, error, onImportChanged,
    )
    val editingLocked = blocking || restoring || !loaded.value
    val issue = remember { mutableStateOf<InteriorIssue?>(null) }
    val failure = remember { mutableStateOf<InteriorFailure?>(null) }
    val allowance = remember { mutableStateOf<TryOnAllowance?>(null) }
    Column(
        Modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxSize().align(Alignment.TopCenter),
    ) {
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState).testTag("interior-tuning-root")
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        ) {
            when {
                !loaded.value || restoringPhoto -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.volna3_interior_loading_kit))
                pendingUnreadable.value -> InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.tryon_interior_pending_unreadable),
                    action = if (!working.value && service != null) {
                        InUCarStateAction(stringResource(R.string.tryon_interior_reset_waiting)) { showResetDialog.value = true }
                    } else null,
                )
                else -> {
                    val selection = consoleSelection.value
                    InteriorShowroomScene(
                        look = look.value,
                        selectedZone = selection.highlightedZone?.let { zone -> InteriorShowroomZone.entries.first { it.id == zone.id } },
                        photo = photo?.preview,
                        photoActionsEnabled = !photoBusy.value && !restoring,
                        locked = editingLocked,
                        copy = showroomPhotoCopy,
                        onSelect = { zone ->
                            consoleSelection.value = consoleSelection.value.edit(InteriorConsoleZone.entries.first { it.id == zone.id })
                        },
                        onCamera = onCamera,
                        onLibrary = onGallery,
                        onReplacePhoto = { chooseSource.value = true },
                    )
                    error.value?.let { InteriorCaption(stringResource(it)) }
                    InteriorShowroomConsole(
                        look = look.value,
                        selection = selection,
                        photoReady = photo != null,
                        enabled = !editingLocked,
                        scroll = scrollState,
                        copy = showroomConsoleCopy,
                        renderSwatch = { material, swatchModifier, tint, stitch ->
                            InteriorTextureSwatch(material, swatchModifier, tint, stitch)
                        },
                        onSelectionChange = { consoleSelection.value = it },
                        onLookChange = { edited ->
                            interiorTuningContentUpdate(editingLocked, look, issue, failure, allowance, fixture, receipts, store, storeError, edited)
                        },
                    )
                    if (large) content()
                }
            }
        }
        if (!large && loaded.value && !pendingUnreadable.value) {
            Column(Modifier.fillMaxWidth().padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.s)) { content() }
        }
    }
    if (chooseSource.value) {
        AlertDialog(
            onDismissRequest = { chooseSource.value = false },
            title = { InteriorHeading(stringResource(R.string.volna3_interior_change_photo)) },
            confirmButton = { InUCarButton(stringResource(R.string.volna3_interior_take_photo), onCamera) },
            dismissButton = { InUCarButton(stringResource(R.string.volna3_interior_photo_library), onGallery, style = InUCarButtonStyle.Text) },
        )
    }
}

private fun importInteriorPhoto(
    context: Context,
    uri: Uri,
    temporary: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    onPhoto: (InteriorPhoto) -> Unit,
) {
    busy.value = true
    scope.launch {
        try {
            onPhoto(loadInteriorPhoto(context, uri, temporary))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = R.string.volna3_interior_invalid_photo
        } finally {
            busy.value = false
        }
    }
}

/** Opens the system gallery unless a render, an import or the camera is in the way. */
internal fun openGallery(
    restoringPhoto: Boolean,
    haptics: HapticFeedback,
    gallery: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    renderLocked: State<Boolean>,
    loading: MutableState<Boolean>,
    galleryOpen: MutableState<Boolean>,
    requestingCamera: MutableState<Boolean>,
    pendingCamera: MutableState<String?>,
    chooseSource: MutableState<Boolean>,
    error: MutableState<Int?>,
    onImportChanged: State<(Boolean) -> Unit>,
) {
    chooseSource.value = false
    if (restoringPhoto || renderLocked.value || loading.value || galleryOpen.value || requestingCamera.value || pendingCamera.value != null) return
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    error.value = null
    galleryOpen.value = true
    try {
        gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } catch (e: Exception) {
        galleryOpen.value = false
        error.value = R.string.tryon_photo_open_error
    }
}

/** Asks for the camera permission, then shoots into a cache file the app's file provider serves. */
internal fun openCamera(
    restoringPhoto: Boolean,
    haptics: HapticFeedback,
    requestCamera: ((Boolean) -> Unit) -> Unit,
    renderLocked: State<Boolean>,
    loading: MutableState<Boolean>,
    galleryOpen: MutableState<Boolean>,
    requestingCamera: MutableState<Boolean>,
    pendingCamera: MutableState<String?>,
    chooseSource: MutableState<Boolean>,
    error: MutableState<Int?>,
    onImportChanged: State<(Boolean) -> Unit>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    jobScope: CoroutineScope,
) {
    chooseSource.value = false
    if (restoringPhoto || renderLocked.value || loading.value || galleryOpen.value || requestingCamera.value || pendingCamera.value != null) return
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    error.value = null
    requestingCamera.value = true
    requestCamera { granted ->
        requestingCamera.value = false
        if (!granted) {
            error.value = R.string.tryon_camera_denied
            return@requestCamera
        }
        jobScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val photos = File(context.cacheDir, "garage-camera/tryon").apply { mkdirs() }
                    File.createTempFile("interior-", ".jpg", photos)
                }
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.garage.photos", file)
                pendingCamera.value = uri.toString()
                camera.launch(uri)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                pendingCamera.value = null
                error.value = R.string.tryon_camera_error
            }
        }
    }
}

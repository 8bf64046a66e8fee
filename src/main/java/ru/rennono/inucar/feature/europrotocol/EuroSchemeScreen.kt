/*
 * Builds a scheme sketch from photos: the user collects photos from the camera or gallery in a
 * secure dialog, and they are normalized to byte arrays. Submitting sends them with the sketch's
 * road note to EuroSchemeAccess.generate, and the result replaces the sketch through change, after
 * a confirmation if the sketch was already edited. EuroSchemeSection drives the flow: its button
 * opens the picker held in access.photos, the dialog's submit creates a submission, and an effect
 * keyed on that submission runs generate and maps failures to issues.
 * rememberEuroSchemePhotoPicker owns the photo state and checks every asynchronous result against
 * an identity token for the dialog session, so late gallery, camera or permission answers can't
 * touch a newer session. Every step also rechecks access.isCurrent() and connectivity, which comes
 * from a network callback unless overridden.
 */
package ru.rennono.inucar.feature.europrotocol

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import coil3.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

private const val SchemeCameraGrants = 3

/**
 * Provided by the host; while it is null, EuroSchemeSection draws nothing, so the section only
 * appears under a provider.
 */
val LocalEuroSchemeAccess = staticCompositionLocalOf<EuroSchemeAccess?> { null }

@Composable
fun EuroSchemeSection(
    sketch: () -> EuroSketch,
    change: (EuroSketch) -> Unit,
) {
    val access = LocalEuroSchemeAccess.current ?: return
    // Changing ownerGeneration discards everything the inner overload remembers (pending
    // submission, issue, parked replacement) and restarts its effects, cancelling a running
    // generate call, so a result for an earlier owner can't land in a new one.
    key(access.ownerGeneration) {
        EuroSchemeSection(sketch, change, access)
    }
}

@Composable
private fun EuroSchemeSection(
    sketch: () -> EuroSketch,
    change: (EuroSketch) -> Unit,
    access: EuroSchemeAccess,
) {
    // A non-null onlineOverride fixes the flag and skips connectivity tracking; otherwise the live
    // value from rememberEuroSchemeOnline is used.
    val online = access.onlineOverride ?: rememberEuroSchemeOnline()
    // These updated-state wrappers let the long-running effect and the callbacks below read the
    // newest online flag, sketch, change callback and access without being restarted whenever a
    // new lambda or object is passed in.
    val latestOnline by rememberUpdatedState(online)
    val latestSketch by rememberUpdatedState(sketch)
    val latestChange by rememberUpdatedState(change)
    val currentAccess by rememberUpdatedState(access)
    val feedback = LocalHapticFeedback.current
    // A non-null submission means a generate call is pending; issue is the single status shown
    // under the button; replacement holds a generated sketch waiting for the user to confirm
    // overwriting.
    var submission by remember { mutableStateOf<EuroSchemeSubmission?>(null) }
    var issue by remember { mutableStateOf<EuroSchemeIssue?>(null) }
    var replacement by remember { mutableStateOf<EuroSketch?>(null) }
    // Losing connectivity abandons a pending submission (setting it to null cancels the generate
    // effect below) and shows Offline; regaining it clears only an Offline issue, so a Failed or
    // Limit message stays.
    LaunchedEffect(online) {
        if (!online && submission != null) {
            submission = null
            issue = EuroSchemeIssue.Offline
        } else if (online && issue == EuroSchemeIssue.Offline) issue = null
    }
    val pending = submission
    // Keyed on the submission object: a new submission starts one generate call, and clearing it
    // through Cancel, going offline or finishing cancels the coroutine if it is still waiting on
    // generate.
    LaunchedEffect(pending) {
        val current = pending ?: return@LaunchedEffect
        val generate = currentAccess.generate ?: return@LaunchedEffect
        try {
            val result = generate(current.photos, current.note)
            // After generate returns, the result is used only if this coroutine wasn't cancelled,
            // the pending submission still equals current and the access still reports itself
            // current; otherwise it is dropped without any message.
            ensureActive()
            if (submission != current || !currentAccess.isCurrent()) return@LaunchedEffect
            submission = null
            if (result == null) {
                issue = EuroSchemeIssue.Failed
                return@LaunchedEffect
            }
            // A sketch that differs from the default needs confirmation, so the result is parked
            // in replacement and the dialog at the end asks; an untouched sketch is overwritten at
            // once.
            if (latestSketch().needsSchemeReplacementConfirmation) {
                replacement = result
            } else {
                applyScheme(feedback, currentAccess, latestChange, result)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The same staleness checks apply to failures, so an error from a cancelled or
            // superseded submission shows nothing and gives no haptic.
            ensureActive()
            if (submission != current || !currentAccess.isCurrent()) return@LaunchedEffect
            submission = null
            // euroSchemeIssue chooses the issue from the exception and the latest online flag;
            // when that issue is SignIn, the sign-in flow opens right away.
            issue = euroSchemeIssue(exception, latestOnline)
            feedback.performHapticFeedback(HapticFeedbackType.Reject)
            if (issue == EuroSchemeIssue.SignIn) currentAccess.openSignIn()
        }
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // Disabled while offline or while a submission is pending, so at most one generate
            // call runs from this section at a time.
            InUCarButton(
                text = stringResource(R.string.europrotocol_scheme_from_photos),
                enabled = online && submission == null,
                modifier = Modifier.fillMaxWidth().testTag("euro-scheme-photos"),
                onClick = {
                    if (currentAccess.isCurrent()) {
                        issue = null
                        // Without a generate function the picker isn't opened; the user gets the
                        // SignIn message and is sent to sign in instead.
                        if (currentAccess.generate != null) currentAccess.photos.open()
                        else {
                            issue = EuroSchemeIssue.SignIn
                            currentAccess.openSignIn()
                        }
                    }
                },
            )
            submission?.let {
                InUCarState(
                    InUCarStateKind.Loading,
                    stringResource(R.string.europrotocol_scheme_loading),
                    action = InUCarStateAction(
                        stringResource(R.string.europrotocol_cancel),
                    ) {
                        // Clearing submission cancels the effect keyed on it, and with it the
                        // running generate call.
                        submission = null
                    },
                )
            }
            // While offline the stored issue is hidden, not cleared, and the Offline view takes
            // its place.
            if (!online) EuroSchemeIssueView(EuroSchemeIssue.Offline) else issue?.let { EuroSchemeIssueView(it) }
        }
    }
    // The picker owns the dialog's visibility. The submit callback rechecks online, owner and
    // generate because the dialog can stay open while any of these changes.
    if (access.photos.opened) EuroSchemePhotosDialog(online, access.photos) { photos ->
        if (!latestOnline || !currentAccess.isCurrent() || currentAccess.generate == null) return@EuroSchemePhotosDialog
        issue = null
        feedback.performHapticFeedback(HapticFeedbackType.Confirm)
        // The note is read from the latest sketch at submit time. Closing the picker afterwards
        // replaces its photo list with a new empty one, leaving the list held by the submission
        // intact.
        submission = EuroSchemeSubmission(photos, latestSketch().roadNote)
        currentAccess.photos.close()
    }
    val pendingReplacement = replacement
    // Confirming applies the parked result; dismissing or choosing Keep discards it and leaves the
    // sketch as it was.
    if (pendingReplacement != null) EuroSketchConfirmation(
        title = stringResource(R.string.europrotocol_scheme_replace),
        cancel = stringResource(R.string.europrotocol_scheme_keep),
        dismiss = { replacement = null },
        confirm = {
            replacement = null
            applyScheme(feedback, currentAccess, latestChange, pendingReplacement)
        },
    )
}

/**
 * Final gate for every applied result: the owner is checked again here because a confirmation
 * dialog can be answered after the owner has changed, and the haptic only follows a real change.
 */
private fun applyScheme(
    feedback: HapticFeedback,
    access: EuroSchemeAccess,
    change: (EuroSketch) -> Unit,
    sketch: EuroSketch,
) {
    if (!access.isCurrent()) return
    change(sketch)
    feedback.performHapticFeedback(HapticFeedbackType.Confirm)
}

/**
 * Maps each issue to its message; Offline gets the offline visual kind and every other issue the
 * error kind.
 */
@Composable
private fun EuroSchemeIssueView(issue: EuroSchemeIssue) = InUCarState(
    if (issue == EuroSchemeIssue.Offline) InUCarStateKind.Offline else InUCarStateKind.Error,
    stringResource(
        when (issue) {
            EuroSchemeIssue.SignIn -> R.string.europrotocol_scheme_sign_in
            EuroSchemeIssue.Limit -> R.string.europrotocol_scheme_limit
            EuroSchemeIssue.Failed -> R.string.europrotocol_scheme_failed
            EuroSchemeIssue.Offline -> R.string.europrotocol_scheme_offline
        },
    ),
    modifier = Modifier.testTag("euro-scheme-status"),
)

/**
 * Holds the photo-selection state behind the scheme dialog and hands it out as an
 * EuroSchemePhotoPicker snapshot with actions. isCurrent gates every action and late result on the
 * owner; requestCamera lets the host ask for the camera permission and report back through the
 * callback it is given.
 */
@Composable
fun rememberEuroSchemePhotoPicker(
    isCurrent: () -> Boolean,
    requestCamera: ((Boolean) -> Unit) -> Unit,
): EuroSchemePhotoPicker {
    val context = LocalContext.current
    val currentOwner by rememberUpdatedState(isCurrent)
    val latestRequestCamera by rememberUpdatedState(requestCamera)
    val scope = rememberCoroutineScope()
    // opened shows the dialog; photos are the normalized images in selection order; preparing is
    // true while a preparation job runs; photoError and cameraError feed the error rows; capture
    // is the temporary camera target waiting for a result.
    var opened by remember { mutableStateOf(false) }
    var photos by remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    var preparing by remember { mutableStateOf(false) }
    var photoError by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<Int?>(null) }
    var capture by remember { mutableStateOf<SchemeCapture?>(null) }
    // Set to the session token while a gallery picker is on screen and cleared when its result
    // arrives; while non-null it blocks the other actions.
    var galleryRequest by remember { mutableStateOf<Any?>(null) }
    // Token of the current dialog session; results of an older session are ignored.
    var selection by remember { mutableStateOf<Any?>(null) }
    // Token of a pending camera-permission request; closing the dialog clears it so a late answer
    // is ignored.
    var cameraSelection by remember { mutableStateOf<Any?>(null) }
    var preparingJob by remember { mutableStateOf<Job?>(null) }
    // Checked once per context: the camera button is hidden when no activity handles
    // ACTION_IMAGE_CAPTURE.
    val cameraAvailable = remember(context) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager) != null
    }
    // This matters because an app that declares CAMERA in its manifest must hold that permission
    // before launching the capture intent, while an app that doesn't declare it may launch the
    // intent without asking.
    val cameraPermissionDeclared = remember(context) { context.schemeCameraPermissionDeclared() }

    // Turns picked or captured URIs into byte arrays off the main thread and appends them. Input
    // is trimmed to the slots euroSchemePhotoSlots reports for the current count; with 6 URIs and
    // 2 slots only the first two are read. A camera capture passed in is cleaned up whether
    // preparation is skipped, finishes, fails or is cancelled.
    fun prepare(inputs: List<Uri>, camera: SchemeCapture? = null) {
        val uris = inputs.take(euroSchemePhotoSlots(photos.size))
        if (uris.isEmpty() || !opened || !scope.isActive || !currentOwner()) {
            camera?.clean(context)
            if (capture === camera) capture = null
            return
        }
        // The job remembers the session it belongs to; if the dialog closes or reopens meanwhile,
        // the loop stops before adding photos to the wrong session.
        val owner = selection
        preparing = true
        photoError = false
        cameraError = null
        preparingJob = scope.launch {
            try {
                for (uri in uris) {
                    val bytes = withContext(Dispatchers.IO) { normalizeBytes(context, uri) }
                    ensureActive()
                    if (selection != owner || !currentOwner()) break
                    // An unreadable input sets photoError but doesn't stop the rest, so 3 URIs
                    // with one failing yield 2 photos plus the error row.
                    if (bytes != null) photos = photos + bytes else photoError = true
                }
            } finally {
                camera?.clean(context)
                if (capture === camera) capture = null
                // Only the owning session resets preparing; after a close, closeDialog has already
                // reset it, and a newer session's flag must stay untouched.
                if (selection === owner) preparing = false
            }
        }
    }

    // Consumes the outstanding gallery request; a result arriving after the dialog was closed or
    // reopened fails the identity check and is dropped. An empty result just clears the request,
    // because prepare returns early when there are no URIs.
    fun onGalleryResult(uris: List<Uri>) {
        val request = galleryRequest
        galleryRequest = null
        if (request != null && request === selection) prepare(uris)
    }
    // The contract's ceiling is 6; each launch in openGallery narrows the request to the free
    // slots.
    val multipleGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(6),
        ::onGalleryResult,
    )
    val singleGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onResult = { onGalleryResult(listOfNotNull(it)) },
    )
    val takePicture = rememberLauncherForActivityResult(
        object : ActivityResultContracts.TakePicture() {
            override fun createIntent(context: Context, input: Uri): Intent =
                super.createIntent(context, input).apply {
                    clipData = ClipData.newRawUri("image/jpeg", input)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
        },
    ) { saved ->
        val pendingCapture = capture ?: return@rememberLauncherForActivityResult
        if (saved) prepare(listOf(pendingCapture.uri), pendingCapture) else {
            pendingCapture.clean(context)
            capture = null
        }
    }
    // Runs only when nothing else is pending and a slot is free. If allocating the capture target
    // or launching the camera throws, the target is cleaned and the unavailable message shown.
    fun launchCamera() {
        if (!opened || !scope.isActive || !currentOwner() || capture != null ||
            galleryRequest != null || preparing || euroSchemePhotoSlots(photos.size) == 0
        ) return
        cameraError = null
        try {
            capture = SchemeCapture.allocate(context)
            takePicture.launch(checkNotNull(capture).uri)
        } catch (_: Exception) {
            capture?.clean(context)
            capture = null
            cameraError = R.string.europrotocol_camera_unavailable
        }
    }
    // Leaving composition or switching context cleans a capture still waiting for the camera, so
    // its temporary target isn't left behind.
    DisposableEffect(context) {
        onDispose {
            capture?.clean(context)
            capture = null
        }
    }
    // Idle means no preparation, camera capture, gallery request or permission request is
    // outstanding; otherwise the dialog disables its buttons, and openCamera and openGallery
    // refuse to start.
    fun isIdle() = !preparing && capture == null && galleryRequest == null && cameraSelection == null
    // Each opening gets a fresh identity token, so work started in an earlier session can be told
    // apart with ===.
    fun openDialog() {
        if (!currentOwner() || opened) return
        selection = Any()
        opened = true
    }

    // Invalidates both tokens first so pending gallery and permission results are ignored, then
    // cancels preparation, cleans any capture and resets photos and errors; the next open starts
    // empty.
    fun closeDialog() {
        selection = null
        cameraSelection = null
        opened = false
        preparingJob?.cancel()
        preparingJob = null
        capture?.clean(context)
        capture = null
        photos = emptyList()
        preparing = false
        photoError = false
        cameraError = null
    }

    // When CAMERA is declared but not granted, the host is asked for it under a fresh token; the
    // answer counts only if that token is still current and the dialog still open, and a denial
    // shows the denied message instead of launching.
    fun openCamera() {
        if (!opened || !currentOwner() || !isIdle() || euroSchemePhotoSlots(photos.size) == 0) return
        if (cameraPermissionDeclared &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            val owner = Any()
            cameraSelection = owner
            latestRequestCamera(fun(granted: Boolean) {
                if (cameraSelection !== owner) return
                cameraSelection = null
                if (!scope.isActive || !currentOwner() || !opened) return
                if (granted) launchCamera() else cameraError = R.string.europrotocol_camera_denied
            })
            return
        }
        launchCamera()
    }

    // The request is tagged with the session token before launching. A single free slot uses the
    // single-image picker; more use the multi picker capped at that number, so if
    // euroSchemePhotoSlots reports 2, at most 2 images can be picked.
    fun openGallery() {
        val maximum = euroSchemePhotoSlots(photos.size)
        if (!opened || !currentOwner() || !isIdle() || maximum <= 0) return
        try {
            galleryRequest = selection
            val type = ActivityResultContracts.PickVisualMedia.ImageOnly
            if (maximum == 1) {
                singleGallery.launch(PickVisualMediaRequest(type))
            } else {
                multipleGallery.launch(PickVisualMediaRequest.Builder().setMediaType(type).setMaxItems(maximum).build())
            }
        } catch (_: Exception) {
            galleryRequest = null
            photoError = true
        }
    }
    // remove drops the first list entry equal to the given array; ByteArray equality is by
    // reference, so it removes that exact photo even if another has identical bytes.
    return EuroSchemePhotoPicker(
        opened = opened,
        photos = photos,
        preparing = preparing,
        photoError = photoError,
        cameraError = cameraError,
        cameraAvailable = cameraAvailable,
        idle = isIdle(),
        open = ::openDialog,
        close = ::closeDialog,
        camera = ::openCamera,
        gallery = ::openGallery,
        remove = { photo -> photos = photos - photo },
    )
}

/**
 * Full-screen dialog fed entirely by the picker snapshot; it keeps no state of its own beyond
 * scrolling, and submit receives the photos currently shown.
 */
@Composable
private fun EuroSchemePhotosDialog(
    online: Boolean,
    picker: EuroSchemePhotoPicker,
    submit: (List<ByteArray>) -> Unit,
) {
    val feedback = LocalHapticFeedback.current
    val photos = picker.photos
    val preparing = picker.preparing
    val slots = euroSchemePhotoSlots(photos.size)
    val idle = picker.idle
    val close = picker.close
    // SecureOn marks the dialog window secure, keeping the photos out of screenshots and screen
    // recordings; dismissing the dialog closes the picker, which clears its photos.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        InUCarWarmCanvas(modifier = Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().safeDrawingPadding(), Alignment.TopCenter) {
                Column(
                    modifier = Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(InUCarSpacing.pageInset),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                ) {
                    InUCarButton(
                        stringResource(R.string.europrotocol_close),
                        onClick = picker.close,
                        style = InUCarButtonStyle.Text,
                        modifier = Modifier.testTag("euro-scheme-close"),
                    )
                    Text(
                        stringResource(R.string.europrotocol_scheme_photos_title),
                        style = InUCarType.title,
                        modifier = Modifier.semantics { heading() },
                    )
                    val help = stringResource(R.string.europrotocol_scheme_photo_help)
                    // The help text becomes an empty state only when there are no photos and none
                    // are loading.
                    if (photos.isEmpty() && !preparing) {
                        InUCarState(InUCarStateKind.Empty, help)
                    } else {
                        Text(help, style = InUCarType.body)
                    }
                    // Keyed by the array itself, so removing a photo keeps each remaining
                    // thumbnail bound to its own image; number is the 1-based position and shifts
                    // after a removal.
                    photos.forEachIndexed { index, photo ->
                        key(photo) {
                            val number = index + 1
                            InUCarCard(Modifier.fillMaxWidth()) {
                                InUCarThumbnailRow(
                                    stringResource(R.string.europrotocol_scheme_photo_number, number),
                                ) {
                                    AsyncImage(
                                        model = photo,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                InUCarButton(
                                    stringResource(R.string.europrotocol_scheme_photo_remove, number),
                                    onClick = {
                                        picker.remove(photo)
                                        feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                                    },
                                    enabled = idle,
                                    style = InUCarButtonStyle.Text,
                                )
                            }
                        }
                    }
                    // The add buttons appear only while a slot is free; the camera button also
                    // needs a capture activity.
                    if (slots > 0) {
                        if (picker.cameraAvailable) InUCarButton(
                            stringResource(R.string.europrotocol_scheme_camera),
                            onClick = picker.camera,
                            enabled = idle,
                            style = InUCarButtonStyle.Secondary,
                        )
                        InUCarButton(
                            stringResource(R.string.europrotocol_scheme_gallery),
                            onClick = picker.gallery,
                            enabled = idle,
                            style = InUCarButtonStyle.Secondary,
                        )
                    }
                    if (preparing) InUCarState(
                        InUCarStateKind.Loading,
                        stringResource(R.string.papers_story_photo_loading),
                    )
                    if (picker.photoError) InUCarState(
                        InUCarStateKind.Error,
                        stringResource(R.string.europrotocol_scheme_photo_error),
                    )
                    picker.cameraError?.let {
                        InUCarState(InUCarStateKind.Error, stringResource(it))
                    }
                    if (!online) EuroSchemeIssueView(EuroSchemeIssue.Offline)
                    // Sending needs at least one photo, no pending work and connectivity; the
                    // section's callback checks online again before it submits.
                    InUCarButton(
                        stringResource(R.string.europrotocol_scheme_send_photos),
                        enabled = photos.isNotEmpty() && idle && online,
                        modifier = Modifier.fillMaxWidth().testTag("euro-scheme-submit"),
                        onClick = { submit(photos) },
                    )
                }
            }
        }
    }
}

/**
 * Both an outside tap and the cancel button call dismiss; only the confirm button, whose label is
 * fixed, calls confirm.
 */
@Composable
fun EuroSketchConfirmation(
    title: String,
    cancel: String,
    dismiss: () -> Unit,
    confirm: () -> Unit,
) = AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = {
        InUCarButton(stringResource(R.string.europrotocol_replace_value), onClick = confirm)
    },
    dismissButton = {
        InUCarButton(cancel, onClick = dismiss, style = InUCarButtonStyle.Text)
    },
    title = { Text(title, style = InUCarType.title) },
)

/**
 * Reports whether the default network has internet capability, kept up to date by a network
 * callback.
 */
@Composable
private fun rememberEuroSchemeOnline(): Boolean {
    val context = LocalContext.current
    val manager = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    // Unknown counts as online: a missing ConnectivityManager or any exception yields true, while
    // a present manager with no active network yields false.
    fun read() = runCatching {
        manager?.let { connectivity ->
            connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: true
    }.getOrDefault(true)
    // Starts from a synchronous read so the first frame already has a value.
    val online by produceState(remember(manager) { read() }, manager) {
        val connectivity = manager ?: return@produceState
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Every callback re-reads the active network instead of relying on the network passed
            // in.
            override fun onAvailable(network: Network) {
                value = read()
            }

            override fun onLost(network: Network) {
                value = read()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                value = read()
            }
        }
        // If registration fails, the initial value is kept and never updated. The read right after
        // registering covers any change between the first read and the callback becoming active.
        runCatching { connectivity.registerDefaultNetworkCallback(callback) }.getOrElse { return@produceState }
        value = read()
        // Unregistered when the composable leaves or the manager changes.
        awaitDispose { connectivity.unregisterNetworkCallback(callback) }
    }
    return online
}

/**
 * Reads the manifest's requested permissions; a null array, which means none are requested, counts
 * as not declared.
 */
private fun Context.schemeCameraPermissionDeclared(): Boolean {
    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    return packageInfo.requestedPermissions.orEmpty().contains(Manifest.permission.CAMERA)
}

// A sketch the user has already drawn on is replaced only after a confirmation.
internal val EuroSketch.needsSchemeReplacementConfirmation: Boolean get() = this != EuroSketch()

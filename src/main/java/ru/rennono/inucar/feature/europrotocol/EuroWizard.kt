/*
 * Runs the accident notice flow as Compose screens. EuroWizard keeps the per-visit state and shows
 * one of three things: an import destination, the PDF preview, or the wizard pane with its
 * dialogs. EuroCamera takes photos through CameraX, or through the system camera app when no
 * camera is bound, and collects GPS fixes while it is open. Smaller composables draw the
 * invitation QR code, the photo checklist and its thumbnails. Everything the wizard remembers sits
 * inside a key on the visit, so a new or pasted invitation discards it all and starts a fresh
 * load. An ON_STOP event resets the overlays and, when locking is enabled, the unlocked flags.
 */
package ru.rennono.inucar.feature.europrotocol

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.feature.papers.documents.PapersDestination
import ru.rennono.inucar.feature.papers.documents.decodePaperImage
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * The accident notice wizard: loads (and unlocks) the draft, walks the stages of [EuroStage] and
 * keeps the import, camera, preview and confirmation overlays of the stage shown.
 */
@Composable
internal fun EuroWizard(
    modifier: Modifier,
    store: EuroDraftStore,
    archive: LocalAccidentArchive,
    vehicles: Result<List<Vehicle>>?,
    retry: () -> Unit,
    incomingVisit: EuroGuestVisit?,
    unlock: (suspend () -> EuroUnlockResult)?,
    lockEnabled: Boolean,
    isCurrent: () -> Boolean,
    storedName: String?,
    papers: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    scanner: EuroDocumentScanner?,
    requestCamera: ((granted: (Boolean) -> Unit) -> Unit)?,
    onBack: () -> Unit,
    onReadGuide: (() -> Unit)?,
    schemePhotos: (@Composable (EuroSketch, (EuroSketch) -> Unit) -> Unit)?,
) {
    val context = LocalContext.current
    // Obtained through viewModel(), so the pasted form outlives recomposition. Its visit is used
    // only when no incomingVisit is passed in.
    val guestForm: EuroPastedGuestForm = viewModel()
    // A pasted invitation turns this screen into the guest side of that exchange.
    val visit = incomingVisit ?: guestForm.visit
    val activity = androidx.activity.compose.LocalActivity.current
    // Restarts when the activity or the form instance changes, and is disposed when the wizard
    // leaves composition.
    DisposableEffect(activity, guestForm) { PastedFormDisposable(activity, guestForm) }
    // Every remember below is scoped to this key. For example, pasting an invitation while an
    // owner draft is open recreates EuroWizardState with its guest flag true, resets the path and
    // overlay flags, and starts the load again.
    androidx.compose.runtime.key(visit) {
        val state = remember { EuroWizardState(store, isCurrent, visit != null) }
        // Saved through euroPathSaver, so the stage history survives recreation. A guest visit
        // starts at EuroStage.Guest, and any other visit starts at the default EuroPath.
        val path = rememberSaveable(stateSaver = euroPathSaver) {
            mutableStateOf(if (visit != null) EuroPath(EuroStage.Guest) else EuroPath())
        }
        // Gates the wizard content in the pane below. It is passed to the load, retry, lock reset
        // and import helpers.
        val opened = remember { mutableStateOf(false) }
        val documentsUnlocked = remember { mutableStateOf(false) }
        val stopped = remember { mutableLongStateOf(0L) }
        val captureKind = remember { mutableStateOf<EuroPhotoKind?>(null) }
        val cameraRunning = remember { mutableStateOf(false) }
        // Saveable, unlike the overlay flags around it. It is cleared when the owner ends an
        // invitation.
        val twoPhones = rememberSaveable { mutableStateOf(false) }
        val choosesImportVehicle = remember { mutableStateOf(false) }
        val importTarget = remember { mutableStateOf<EuroImportTarget?>(null) }
        val pendingImport = remember { mutableStateOf<PendingEuroDriverImport?>(null) }
        val importFeedback = remember { mutableStateOf<EuroDriverImportFeedback?>(null) }
        val importDestination = remember { mutableStateOf<EuroImportDestination?>(null) }
        val restoreImportFocus = remember { mutableStateOf(false) }
        val restorePreviewFocus = remember { mutableStateOf(false) }
        val previewOpen = remember { mutableStateOf(false) }
        val confirmEndInvite = remember { mutableStateOf(false) }
        val confirmReset = remember { mutableStateOf(false) }
        // A thread-safe flag handed to the import work. Its disposable is tied to this keyed
        // block, so a change of visit disposes it.
        val visitActive = remember { AtomicBoolean(true) }
        DisposableEffect(visitActive) { VisitActiveDisposable(visitActive) }
        // Import lambdas read vehicleLoad.value, which gives them the latest vehicles result
        // rather than the one present when they were created.
        val vehicleLoad = rememberUpdatedState(vehicles)
        val scope = rememberCoroutineScope()
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val focus = LocalFocusManager.current
        val haptics = LocalHapticFeedback.current
        val schemeAccess = LocalEuroSchemeAccess.current
        // Does nothing when the scheme access, its photos or its close handler is null.
        val closeSchemePhotos: () -> Unit = { schemeAccess?.photos?.close?.invoke() }
        val api = remember { EuroInviteApi() }
        // Recreated only with state, so network requests and commits from the exchange go to the
        // same draft holder that the screen reads.
        val exchange = remember(state) {
            EuroExchange(
                request = { operation, invite, driver -> state.request(isCurrent, api, operation, invite, driver) },
                commit = { state.commit(it) },
            )
        }
        // Writes the PDF into the draft store's directory. The bytes callback checks the current
        // state and the flags through isCurrentPdfBytes, and the resulting status goes into
        // state.status, which the feedback pane shows.
        val save = rememberEuroPdfSave(
            store.directory,
            isCurrent,
            { bytes -> isCurrentPdfBytes(isCurrent, lifecycle, state, opened, path, previewOpen, bytes) },
        ) { state.status = it }

        // Keyed on state, so it runs once per visit. A failed or locked load is retried only
        // through the button of the feedback pane.
        LaunchedEffect(state) {
            loadWizard(state, unlock, isCurrent, lifecycle, visit, lockEnabled, stopped, store, documentsUnlocked, opened)
        }
        // Leaving the screen locks it again: the next return asks for the unlock first.
        LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
            // Receives every overlay flag so that no dialog stays open over a locked draft. The
            // camera kind is cleared only when locking is enabled, so with locking off an open
            // camera is still there on return.
            resetWizardOnLock(
                lockEnabled, state, stopped, choosesImportVehicle, importTarget, pendingImport, opened,
                previewOpen, confirmEndInvite, confirmReset, cameraRunning, importFeedback, documentsUnlocked,
            )
            if (lockEnabled) captureKind.value = null
        }
        // The same action serves the system back gesture and the pane's own back control. It
        // closes the innermost overlay first, using the flags passed in.
        val back = EuroWizardBackAction(
            state, onBack, closeSchemePhotos, focus, importDestination, restoreImportFocus, opened, captureKind,
            previewOpen, path, choosesImportVehicle, importTarget, pendingImport, importFeedback,
        )
        BackHandler(onBack = back)
        val draft = state.draft
        val pdf = state.pdf
        // An empty string stands for a missing stored name in the import helpers.
        val profileName = storedName.orEmpty()

        // The branches are checked in order: an import destination replaces the whole screen, then
        // the PDF preview (only while a PDF exists), then the pane. The import and confirmation
        // dialogs are drawn only in the pane branch.
        val destination = importDestination.value
        if (destination != null) {
            // Setting restoreImportFocus lets the import controls take focus back once the
            // destination closes.
            val close = { importDestination.value = null; restoreImportFocus.value = true }
            when (destination) {
                EuroImportDestination.Garage -> EuroImportGarage(modifier, close)
                EuroImportDestination.Documents -> {
                    val frame = LocalFrameScope.current
                    // Russian services are shown when no frame scope is present; otherwise the
                    // account's content policy decides.
                    PapersDestination(
                        vehicleId = draft?.notice?.vehicleID,
                        onBack = close,
                        ordersOnly = false,
                        showRussianServices = frame?.let { AccountWiring.contentPolicy(it) } ?: true,
                    )
                }
            }
        } else if (previewOpen.value && pdf != null) {
            EuroPdfPreview(pdf, modifier) {
                // Closing the preview asks for focus to return to the control that opened it.
                previewOpen.value = false
                restorePreviewFocus.value = true
            }
        } else {
            // The fourth argument tells the pane whether the path has any history.
            EuroPane(modifier, back, state.working, path.value.history.isNotEmpty()) {
                // A guest closure is shown even when the draft is not opened, for example after
                // the lock reset clears opened.
                if (opened.value || state.guestClosure != null) {
                    EuroWizardContent(
                        state, draft, captureKind.value, store, captureKind, { cameraRunning.value = it }, path,
                        closeSchemePhotos, focus, context, guestForm, twoPhones, onReadGuide, scope, isCurrent, api,
                        scanner, exchange, schemePhotos, haptics, pdf, save, vehicles, retry,
                        vehicles?.getOrNull().orEmpty(), archive, unlock, lifecycle, visit, lockEnabled, stopped,
                        documentsUnlocked, opened, choosesImportVehicle, importTarget, pendingImport, importFeedback,
                        confirmEndInvite, confirmReset, restoreImportFocus, vehicleLoad, visitActive, papers,
                        profileName, LocalFrameScope.current, importDestination, restorePreviewFocus, previewOpen,
                    )
                } else if (state.working || state.status == null) {
                    EuroLoading()
                } else {
                    // Reached only when the state is not working and its status is set. The retry
                    // button reruns the same load sequence as the initial effect.
                    EuroFeedback(
                        state.status ?: R.string.europrotocol_locked,
                        euroRetry {
                            retryDraftLoad(scope, state, unlock, isCurrent, lifecycle, visit, lockEnabled, stopped, store, documentsUnlocked, opened)
                        },
                    )
                }
            }
            // The import flow moves through these states: choose a vehicle, then pick what to
            // import for a target, then confirm how to apply the pending import. Each dialog
            // clears its own flag when it is dismissed.
            if (choosesImportVehicle.value) {
                EuroImportVehicleDialog(vehicles?.getOrNull().orEmpty(), { choosesImportVehicle.value = false }) { vehicle ->
                    selectImportVehicle(
                        state, choosesImportVehicle, stopped, visitActive, lifecycle, isCurrent, vehicleLoad, opened, path,
                        documentsUnlocked, importTarget, scope, profileName, papers, pendingImport, importFeedback, vehicle,
                    )
                }
            }
            importTarget.value?.let { target ->
                EuroImportDialog(R.string.europrotocol_import_details, { importTarget.value = null }) {
                    euroImportButtons(
                        vehicles?.getOrNull().orEmpty(), state, scope, vehicleLoad, papers, profileName, visitActive, path,
                        lifecycle, isCurrent, target, importTarget, opened, stopped, documentsUnlocked, pendingImport, importFeedback,
                    )
                }
            }
            pendingImport.value?.let { pending ->
                val confirm = { replace: Boolean ->
                    apply(
                        { pendingImport.value = null }, scope, state, pending, visitActive, lifecycle, isCurrent, vehicleLoad,
                        opened, stopped, path, documentsUnlocked, importFeedback, replace,
                    )
                }
                EuroImportDialog(R.string.europrotocol_import_details, { pendingImport.value = null }) {
                    EuroAction(R.string.europrotocol_import_replace) { confirm(true) }
                    EuroAction(R.string.europrotocol_import_fill_empty, primary = false) { confirm(false) }
                }
            }
            // When both invitations exist, the guest invitation takes precedence. Ending the
            // owner's invitation commits a copy with the invite, publication, sent and received
            // fields cleared, and turns off the two-phone mode.
            if (confirmEndInvite.value && draft != null) {
                EuroConfirm(R.string.europrotocol_invite_end, R.string.europrotocol_invite_end, { confirmEndInvite.value = false }) {
                    confirmEndInvite.value = false
                    // Both invitations are read before goOnline, so the coroutine works on the
                    // draft that was on screen when the user confirmed.
                    val guestInvite = draft.guestInvite
                    val ownerInvite = draft.ownerInvite
                    goOnline(scope, state) {
                        if (guestInvite != null) {
                            exchange.finishGuest(guestInvite, EuroGuestEndedAction(state, guestInvite))
                        } else if (ownerInvite != null) {
                            exchange.finishGuest(ownerInvite) {
                                state.commit(
                                    draft.copy(ownerInvite = null, invitePublished = false, ownerPartSent = false, receivedGuest = false),
                                )
                                twoPhones.value = false
                            }
                        }
                    }
                }
            }
            if (confirmReset.value && draft != null) {
                EuroConfirm(R.string.europrotocol_reset, R.string.europrotocol_reset, { confirmReset.value = false }) {
                    // confirmEuroClose receives the confirm flag and the store, and it clears the
                    // flag itself.
                    confirmEuroClose(draft, state, scope, confirmReset, store)
                }
            }
        }
    }
}

@Composable
internal fun EuroInviteInvalid() {
    InUCarState(InUCarStateKind.Error, message = stringResource(R.string.europrotocol_invite_invalid))
}

@Composable
internal fun EuroNoAccount() {
    InUCarState(InUCarStateKind.Empty, message = stringResource(R.string.europrotocol_no_account))
}

/** The invitation link as a QR code for the other phone's camera. */
@Composable
internal fun EuroInviteQrView(link: String) {
    // Encoded once per link instead of on every draw.
    val modules = remember(link) { EuroInviteQr.encode(link) }
    val description = stringResource(R.string.europrotocol_invite_qr)
    Canvas(
        Modifier
            .widthIn(max = InUCarLayout.entryMinimumWidth)
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(Color.White)
            .semantics { contentDescription = description },
    ) {
        // Four modules of quiet zone on every side.
        val cell = size.width / (modules.size + 8)
        // The canvas is square. For example, with 21 rows it is split into 29 cells, and the
        // module at row 0, column 0 is drawn four cells in from the top and the left.
        modules.forEachIndexed { y, row ->
            row.forEachIndexed { x, dark ->
                if (dark) drawRect(Color.Black, Offset((x + 4) * cell, (y + 4) * cell), Size(cell, cell))
            }
        }
    }
}

/** The photo checklist: each kind with its shots so far and a button to take one more. */
@Composable
internal fun EuroPhotos(
    notice: EuroNotice,
    store: EuroDraftStore,
    take: (EuroPhotoKind) -> Unit,
    next: () -> Unit,
) {
    EuroSupportingText(R.string.europrotocol_photos_help)
    // Kinds appear in declaration order. Every kind gets a take button, even before it has any
    // shots.
    EuroPhotoKind.entries.forEach { kind ->
        val shots = notice.photos.filter { it.kind == kind }
        Text(stringResource(kind.label), style = InUCarType.heading)
        if (shots.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                shots.forEach { photo -> EuroPhotoThumbnail(store, photo) }
            }
        }
        EuroAction(R.string.europrotocol_photo_take, primary = false) { take(kind) }
    }
    EuroAction(R.string.europrotocol_review_next, action = next)
}

@Composable
private fun EuroPhotoThumbnail(store: EuroDraftStore, photo: EuroPhoto) {
    // Reads and decodes the file on euroDisk, keyed by photo id. A read or decode failure leaves
    // the bitmap null, so no thumbnail is drawn for that photo.
    val bitmap = produceState<android.graphics.Bitmap?>(null, photo.id) {
        value = withContext(euroDisk) { runCatching { decodePaperImage(store.photoFile(photo.id).readBytes()) }.getOrNull() }
    }.value
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = stringResource(photo.kind.label),
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(96.dp),
        )
    }
}

/**
 * The in-app camera for one accident photo: a CameraX preview and shutter, with location fixes
 * gathered while it is open. Without a bindable camera it falls back to the system camera app.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun EuroCamera(
    directory: File,
    close: () -> Unit,
    error: (Int) -> Unit,
    running: (Boolean) -> Unit,
    captured: (File, Long, List<EuroGeoFix>) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The camera and launcher callbacks fire later, so they go through these holders to reach the
    // latest lambdas passed in.
    val onCaptured = rememberUpdatedState(captured)
    val onError = rememberUpdatedState(error)
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    val previewView = remember(context) { PreviewView(context) }
    // Stays null until CameraX binding succeeds. While it is null, the shutter uses the system
    // camera app instead.
    val capture = remember { mutableStateOf<ImageCapture?>(null) }
    // Set for the whole time a shot is in progress. It blocks a second shot and disables both
    // buttons.
    val busy = remember { mutableStateOf(false) }
    val unavailable = remember { mutableStateOf(false) }
    val alive = remember { AtomicBoolean(true) }
    // Appended to by the location listener on the main looper. Each shot takes a copy with toList,
    // so later fixes do not change photos already handed over.
    val fixes = remember { mutableListOf<EuroGeoFix>() }
    // A separate cache directory for camera output. Files are named with random UUIDs.
    val cameraDirectory = remember(context) { File(context.cacheDir, "garage-camera/euro-photos") }
    val systemFile = remember { mutableStateOf<File?>(null) }
    // There are three outcomes. If no pending file was recorded, the result is an error. If the
    // picture was saved and the file is non-empty, it is reported with the time of the result and
    // the fixes so far. Otherwise, for example when the user backs out with saved false, the file
    // is deleted.
    val system = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = systemFile.value
        systemFile.value = null
        busy.value = false
        when (if (file == null) EuroCameraResult.MissingImage else if (saved && file.length() > 0) EuroCameraResult.Captured else EuroCameraResult.Cancelled) {
            EuroCameraResult.Captured -> onCaptured.value(checkNotNull(file), System.currentTimeMillis(), fixes.toList())
            EuroCameraResult.MissingImage -> onError.value(R.string.europrotocol_file_error)
            EuroCameraResult.Cancelled -> file?.delete()
        }
    }
    DisposableEffect(alive) { EuroInAppCameraAliveDisposable(alive) }
    DisposableEffect(Unit) {
        // Tells the caller the camera is showing, and reports false when it leaves composition.
        running(true)
        onDispose { running(false) }
    }
    // Location fixes near the moment of each shot; without the permission the photos carry none.
    DisposableEffect(context) {
        // Can be null. In that case, and without fine location permission, no updates are
        // requested and fixes stays empty.
        val manager = context.getSystemService(LocationManager::class.java)
        val listener = LocationListenerCompat { location ->
            fixes += EuroGeoFix(location.time, location.accuracy, location.latitude, location.longitude)
        }
        val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (manager != null && permitted) {
            // A throwing request is swallowed, so the camera still works, just without fixes.
            runCatching {
                // Asks the GPS provider for updates at a 2,000 ms interval, delivered on the main
                // looper, where fixes is also read.
                LocationManagerCompat.requestLocationUpdates(
                    manager,
                    LocationManager.GPS_PROVIDER,
                    LocationRequestCompat.Builder(2_000).build(),
                    listener,
                    context.mainLooper,
                )
            }
        }
        EuroCameraLocationDisposable(manager, listener)
    }
    DisposableEffect(owner, previewView) {
        // The active flag lets the async listener skip binding once the effect has been disposed.
        // The Ref holders share the use cases and the bound provider with the binding disposable.
        val active = Ref.BooleanRef().apply { element = true }
        val preview = Ref.ObjectRef<Preview?>().apply { element = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) } }
        val photo = Ref.ObjectRef<ImageCapture?>().apply { element = ImageCapture.Builder().build() }
        val bound = Ref.ObjectRef<ProcessCameraProvider?>()
        try {
            // Failures before binding (from getInstance) and failures while binding (in the
            // listener) both mark the camera as unavailable, which hides the preview.
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                if (!active.element) return@addListener
                try {
                    val provider = future.get()
                    // Bound to the composition's lifecycle owner, with the back camera, the
                    // preview and the capture use case together.
                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview.element, photo.element)
                    bound.element = provider
                    // Published only after a successful bind, so the shutter never uses an unbound
                    // capture.
                    capture.value = photo.element
                } catch (_: Exception) {
                    unavailable.value = true
                }
            }, mainExecutor)
        } catch (_: Exception) {
            unavailable.value = true
        }
        EuroInAppCameraBindingDisposable(active, preview, photo, bound)
    }
    // Ignored while busy. busy is cleared by the capture callback, by the system camera result, or
    // by the catch below.
    val shoot: () -> Unit = {
        val imageCapture = capture.value
        if (!busy.value) {
            busy.value = true
            try {
                // mkdirs returns false when the directory already exists, so the isDirectory check
                // separates that case from a real failure.
                if (!cameraDirectory.mkdirs() && !cameraDirectory.isDirectory) throw java.io.IOException("Camera cache unavailable")
                val file = File(cameraDirectory, "${UUID.randomUUID()}.jpg")
                if (imageCapture != null) {
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        mainExecutor,
                        EuroInAppCameraCallback(alive, file, System.currentTimeMillis(), fixes.toList(), busy, onCaptured, onError),
                    )
                } else {
                    // The file is remembered before launching so the result callback can find it,
                    // check its length, or delete it.
                    val uri: Uri = euroSystemCameraUri(cameraDirectory, file, context)
                    systemFile.value = file
                    system.launch(uri)
                }
            } catch (_: Exception) {
                // Any failure while preparing the shot, including a missing cache directory,
                // re-enables the buttons and reports the camera as unavailable.
                busy.value = false
                onError.value(R.string.europrotocol_camera_unavailable)
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // When unavailable, a text replaces the preview but the shutter stays enabled. capture is
        // then null, so a press goes to the system camera.
        if (!unavailable.value) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().height(InUCarLayout.entryMinimumWidth))
        } else {
            Text(stringResource(R.string.europrotocol_camera_unavailable), style = InUCarType.support, color = InUCarPalette.secondaryText)
        }
        InUCarButton(stringResource(R.string.europrotocol_photo_take), shoot, enabled = !busy.value)
        InUCarButton(stringResource(R.string.europrotocol_close), close, style = InUCarButtonStyle.Text, enabled = !busy.value)
    }
}

/*
 * A Compose dialog for creating or editing a studio car. Form fields live in saveable state and
 * are gathered into a StudioCarDraft, which is validated and saved through state.saveCar. A photo
 * comes from the gallery picker or the camera and is copied to a staged file by usePhoto.
 * recognize then bumps photoGeneration and sets recognitionPhoto, which starts the LaunchedEffect
 * that runs the server recognizer and the on-device one and may fill brand and model. The
 * generation counter is shared with both recognizers, so results for an older photo can be told
 * apart from results for the current one.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.feature.tryon.ManagedVehicleRecognition
import ru.rennono.inucar.feature.tryon.TryOnVehicleSource
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import java.io.File
import java.text.Collator

@Composable
fun StudioCarDialog(
    car: StudioCar?,
    fixedOwnerId: String?,
    book: StudioBook,
    state: StudioWorkspaceState,
    onClose: () -> Unit,
    onSaved: (StudioCar) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val frameScope = LocalFrameScope.current
    // The counter is kept as a State object rather than only delegated, because the recognizers
    // get this object and can read the live generation while they run.
    val photoGenerationState = remember { mutableIntStateOf(0) }
    var photoGeneration by photoGenerationState
    // Non-null while a recognition is requested or running. It also drives the recognize button's
    // label and enabled flag.
    var recognitionPhoto by remember { mutableStateOf<StudioRecognitionPhoto?>(null) }
    var recognitionEdit by remember { mutableStateOf<StudioRecognitionEdit?>(null) }
    // Saveable, so the camera or library choice survives activity recreation. usePhoto sets it
    // from whether a capture file was passed.
    var recognitionSource by rememberSaveable { mutableStateOf(StudioRecognitionSource.library) }
    // A new car gets its id once, and keeps it across recreation, so every confirm for this dialog
    // uses the same id.
    var id by rememberSaveable { mutableStateOf(car?.id ?: studioID()) }
    // An owner fixed by the caller takes precedence over the edited car's own client.
    var clientId by rememberSaveable { mutableStateOf(fixedOwnerId ?: car?.clientID) }
    var brand by rememberSaveable { mutableStateOf(car?.brand.orEmpty()) }
    var model by rememberSaveable { mutableStateOf(car?.model.orEmpty()) }
    var year by rememberSaveable { mutableStateOf(car?.year?.toString().orEmpty()) }
    var plate by rememberSaveable { mutableStateOf(car?.plate.orEmpty()) }
    var vin by rememberSaveable { mutableStateOf(car?.vin.orEmpty()) }
    var mileage by rememberSaveable { mutableStateOf(car?.mileageKm?.toString().orEmpty()) }
    var color by rememberSaveable { mutableStateOf(car?.color.orEmpty()) }
    // Path of the copied photo that is not saved yet. It is deleted when replaced, when the dialog
    // closes, and in the save callback.
    var stagedPath by rememberSaveable { mutableStateOf<String?>(null) }
    // The file handed to the camera app. It is saveable so the result callback can still find it
    // if the activity is recreated while the camera is open.
    var capturePath by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds a string resource id to show as an error. Zero means no error.
    var error by rememberSaveable { mutableIntStateOf(0) }
    var ownerMenuOpen by rememberSaveable { mutableStateOf(false) }
    var staging by remember { mutableStateOf(false) }
    var requestingCamera by remember { mutableStateOf(false) }
    // Staging and a pending camera permission request both lock every control and the confirm
    // button.
    val controlsEnabled = state.editable && !state.busy && !staging && !requestingCamera
    // Keyed on state, so a new workspace state builds a new API object with its current access
    // token.
    val recognitionApi = remember(state) {
        StudioCarRecognitionApi(state.accessToken)
    }
    val onDeviceRecognition = remember { ManagedVehicleRecognition.onDevice() }
    val selectedClient = book.client(clientId)
    // The draft takes its owner from the resolved client, not from clientId directly.
    val draft = StudioCarDraft(
        clientId = selectedClient?.id,
        brand = brand,
        model = model,
        year = year,
        plate = plate,
        vin = vin,
        mileage = mileage,
        color = color,
    )
    // A freshly staged photo takes precedence over the car's stored attachment.
    val displayedPhoto = stagedPath?.let(::File) ?: state.studioAttachment(car?.photoFileName)
    val activeRecognition = recognitionPhoto

    // A change of the key cancels any running block. Setting recognitionPhoto to null at the end
    // restarts the effect, and the new run returns at once.
    LaunchedEffect(activeRecognition) {
        val requested = recognitionPhoto ?: return@LaunchedEffect
        val source = when (requested.source) {
            StudioRecognitionSource.library -> TryOnVehicleSource.Library
            StudioRecognitionSource.camera -> TryOnVehicleSource.Camera
        }
        // Both recognizers are given the shared generation state. The server-backed one is passed
        // first and the on-device one second.
        val fallback = studioRecognitionWithFallback(
            requested.source,
            { StudioReportRecognizer(requested, context, photoGenerationState, recognitionApi)() },
            { StudioTryOnReportRecognizer(onDeviceRecognition, source, requested, photoGenerationState)() },
        )
        // Passes both the requested and the current generation, along with the brand and model as
        // they stand now. Only a non-null edit is applied to the fields.
        studioRecognitionForPhoto(
            requestedGeneration = requested.generation,
            currentGeneration = photoGeneration,
            brand = brand,
            model = model,
            report = fallback,
        )?.let { edit ->
            brand = edit.brand
            model = edit.model
            recognitionEdit = edit
            // Clearing the request ends the "recognizing" label and re-enables the button.
            recognitionPhoto = null
        }
    }

    fun close() {
        // Closing is refused mid-operation, so that files still being staged or captured are not
        // deleted under the running work.
        if (state.busy || staging || requestingCamera) return
        stagedPath?.let(::File)?.delete()
        capturePath?.let(::File)?.delete()
        state.dismissNotice()
        onClose()
    }

    // A new generation makes any recognition still running for an older photo stale.
    fun recognize(photo: File) {
        recognitionEdit = null
        // The prefix increment stores the new value and tags the photo with it. For example, a
        // generation of 3 becomes 4 and the request carries 4.
        recognitionPhoto = StudioRecognitionPhoto(photo, recognitionSource, ++photoGeneration)
    }

    fun usePhoto(uri: Uri, capture: File? = null) {
        // Bumping the generation and clearing the request before staging means any recognition
        // still running for the previous photo cannot apply its result.
        photoGeneration += 1
        recognitionPhoto = null
        recognitionEdit = null
        staging = true
        error = 0
        scope.launch {
            try {
                val file = studioStageCarPhoto(context, uri)
                // The old staged copy is deleted only after the new copy has succeeded, so a
                // failed read keeps the previous photo.
                stagedPath?.let { File(it).delete() }
                stagedPath = file.path
                recognitionSource = if (capture == null) StudioRecognitionSource.library else StudioRecognitionSource.camera
                recognize(file)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of being reported
                // as a read failure.
                throw cancelled
            } catch (_: Exception) {
                error = R.string.sw_car_photo_read_failed
            } finally {
                // The camera's own file is always removed, because the staged copy is a separate
                // file.
                capture?.delete()
                staging = false
            }
        }
    }

    // The authority must match a FileProvider declared in the manifest, or getUriForFile throws.
    // startCamera catches that case.
    fun captureUri(file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".studiofiles", file)

    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) usePhoto(uri) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val captured = capturePath?.let(::File)
        capturePath = null
        if (captured == null) return@rememberLauncherForActivityResult
        // On success the content Uri is staged and the capture file is passed along so usePhoto
        // deletes it. On cancel the empty file is deleted here.
        if (saved) usePhoto(captureUri(captured), captured)
        else captured.delete()
    }
    fun startCamera() {
        try {
            val file = studioCarCaptureFile(context)
            // The path is recorded before launching, because the result callback finds the file
            // only through capturePath.
            capturePath = file.path
            takePhoto.launch(captureUri(file))
        } catch (_: Exception) {
            capturePath?.let(::File)?.delete()
            capturePath = null
            error = R.string.sw_car_photo_read_failed
        }
    }
    val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    StudioFormDialog(
        title = if (car == null) R.string.sw_new_car else R.string.sw_car,
        onDismiss = ::close,
        confirmEnabled = controlsEnabled,
        onConfirm = {
            val draftError = draft.error
            error = when (draftError) {
                StudioCarError.Owner -> R.string.sw_car_owner_required
                StudioCarError.CarName -> R.string.sw_car_name_required
                StudioCarError.Year -> R.string.sw_invalid_year
                null -> 0
            }
            if (draftError == null) {
                // The previous car is passed so toCar can build on the car being edited.
                val value = draft.toCar(
                    previous = car,
                    id = id,
                    now = studioNow(),
                )
                state.saveCar(
                    car = value,
                    photo = stagedPath?.let(::File),
                ) {
                    // The staged copy is removed inside the save callback, next to onSaved.
                    stagedPath?.let(::File)?.delete()
                    onSaved(value)
                }
            }
        },
    ) {
        // A local error wins. Otherwise only the two save-failure notices are shown here, and
        // other notices are not shown.
        val retryableError = error.takeIf { it != 0 }
            ?: state.notice?.takeIf {
                it == R.string.sw_car_photo_save_failed ||
                    it == R.string.sw_client_save_failed
            }
        retryableError?.let { InUCarState(InUCarStateKind.Error, stringResource(it)) }
        // The owner picker is shown only when the caller has not fixed the owner.
        if (fixedOwnerId == null) {
            StudioHeading(R.string.sw_car_owner)
            Box {
                InUCarButton(
                    selectedClient?.name ?: stringResource(R.string.sw_choose),
                    { ownerMenuOpen = true },
                    style = InUCarButtonStyle.Secondary,
                    enabled = controlsEnabled,
                )
                val locale = context.resources.configuration.locales[0]
                // The sorted list is recomputed only when the clients or the first configured
                // locale change. Collator orders the names by that locale's rules, not by raw code
                // points.
                val clients = remember(book.clients, locale) {
                    book.clients.sortedWith { first, second ->
                        Collator.getInstance(locale).compare(first.name, second.name)
                    }
                }
                DropdownMenu(
                    expanded = ownerMenuOpen,
                    onDismissRequest = { ownerMenuOpen = false },
                ) {
                    clients.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.name) },
                            onClick = {
                                clientId = option.id
                                ownerMenuOpen = false
                            },
                        )
                    }
                }
            }
        }
        StudioHeading(R.string.sw_photo)
        if (displayedPhoto != null) {
            StudioCarPhoto(
                displayedPhoto,
                Modifier.fillMaxWidth().height(160.dp),
            )
        }
        if (staging) InUCarSkeleton(Modifier.fillMaxWidth().height(InUCarSpacing.xs))
        if (hasCamera) InUCarButton(
            stringResource(
                if (displayedPhoto == null) R.string.sw_photo_camera else R.string.sw_photo_retake,
            ),
            {
                // The flag locks controls until the permission answer arrives.
                requestingCamera = true
                val onCameraPermission: (Boolean) -> Unit = { granted ->
                    requestingCamera = false
                    if (granted && scope.isActive) startCamera()
                }
                val frame = frameScope
                // Without a frame scope, permission is treated as granted and the camera starts
                // directly.
                if (frame == null) {
                    onCameraPermission(true)
                } else frame.permissions.camera(onCameraPermission)
            },
            style = InUCarButtonStyle.Secondary,
            enabled = controlsEnabled,
        )
        InUCarButton(
            stringResource(
                if (displayedPhoto == null) R.string.sw_photo_gallery else R.string.sw_photo_another,
            ),
            { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            style = InUCarButtonStyle.Secondary,
            enabled = controlsEnabled,
        )
        if (displayedPhoto != null) {
            InUCarButton(
                stringResource(
                    if (recognitionPhoto == null) {
                        R.string.sw_recognize_car
                    } else {
                        R.string.sw_recognizing_car
                    },
                ),
                { recognize(displayedPhoto) },
                style = InUCarButtonStyle.Secondary,
                enabled = controlsEnabled && recognitionPhoto == null,
            )
        }
        recognitionEdit?.let { edit ->
            Text(
                text = when (edit.outcome) {
                    StudioRecognitionOutcome.alreadyFilled -> stringResource(R.string.sw_recognition_filled)
                    StudioRecognitionOutcome.multiple -> stringResource(R.string.sw_recognition_multiple)
                    StudioRecognitionOutcome.recognized -> stringResource(R.string.sw_recognition_found, edit.filled)
                    StudioRecognitionOutcome.confirm -> stringResource(R.string.sw_recognition_confirm, edit.filled)
                    StudioRecognitionOutcome.unavailable -> stringResource(R.string.sw_recognition_unavailable)
                },
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
                modifier = Modifier.semantics {
                    // A polite live region lets screen readers announce the recognition result
                    // without interrupting.
                    liveRegion = LiveRegionMode.Polite
                },
            )
        }
        StudioHeading(R.string.sw_car)
        // Brand, model and color are capped at 60 characters, and the VIN is capped at 17. The
        // plate has no cap.
        StudioField(brand, { brand = it.take(60) }, R.string.sw_brand_car)
        StudioField(model, { model = it.take(60) }, R.string.sw_model)
        StudioField(
            year,
            { year = it.digits(4) },
            R.string.sw_year,
            KeyboardType.Number,
            error = error == R.string.sw_invalid_year,
        )
        StudioField(plate, { plate = it }, R.string.sw_plate)
        StudioField(vin, { vin = it.take(17) }, R.string.sw_vin)
        StudioField(mileage, { mileage = it.digits(7) }, R.string.sw_mileage, KeyboardType.Number)
        StudioField(color, { color = it.take(60) }, R.string.sw_color)
    }
}

/**
 * 16 × 1024 × 1024 = 16,777,216 bytes.
 */
private const val StudioRecognitionSourceLimit = 16L * 1024L * 1024L

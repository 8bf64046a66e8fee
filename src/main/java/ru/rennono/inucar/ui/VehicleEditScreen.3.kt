/*
 * Edits a garage vehicle's photo, make, model, VIN, plate and registration, then saves them
 * through LocalRecords. VehicleEditScreen holds the form state, keyed to one record id. It passes
 * that state to vehicleEditContent, which draws the fields, starts photo import, recognition and
 * saving, and writes results back into the same states. Photos come from the picker or from a
 * camera temp file shared through a FileProvider, and importVehiclePhoto turns them into a blob
 * hash. The form is dirty when it differs from its first snapshot. While dirty or importing, back
 * asks before leaving. EditorVinHint decodes the typed VIN off the main thread and shows a short
 * hint under the field.
 */
package ru.rennono.inucar.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.feature.garage.normalizeOwnerVin
import ru.rennono.inucar.feature.garage.normalizeOwnerPlate
import ru.rennono.inucar.feature.garage.editedRegistrationNumber
import ru.rennono.inucar.feature.garage.canSaveVehicle
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.data.registrationNumber
import ru.rennono.inucar.data.VehicleInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import java.io.File
import androidx.core.content.FileProvider
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.Modifier
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.ColumnScope
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.compose.ManagedActivityResultLauncher
import android.content.Context
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.handbook.VehicleVinHint
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.feature.handbook.vinNoteResource

// Форма добавления и правки машины гаража.
@Composable
fun VehicleEditScreen(
    local: LocalRecords,
    vehicle: Vehicle?,
    registration: String,
    onCancel: () -> Unit,
    editingMarketIdentity: Boolean = false,
    dossierVin: String = "",
    onDirtyChange: (Boolean) -> Unit = {},
    showsRegistration: Boolean = true,
    recognition: VehicleRecognitionGateway = VehicleRecognitionGateway(),
    recognitionOffline: Boolean = false,
    onSaved: (Vehicle) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new vehicle gets one id from local.newId() that is kept across recomposition and state
    // restore. Every saveable state below is keyed by this id, so opening another vehicle resets
    // them all.
    val recordId = rememberSaveable(vehicle?.id) { vehicle?.id ?: local.newId() }
    // Исходный снимок полей: правка, вернувшаяся к нему, не считается изменением.
    val initialValues = rememberSaveable(recordId) { initialFields(vehicle?.info, registration, dossierVin) }
    // A working copy of the snapshot, indexed by VehicleField ordinal. It is only ever replaced
    // with a new list, so comparing it with initialValues shows whether anything was edited.
    val values = rememberSaveable(recordId) { mutableStateOf(ArrayList(initialValues)) }
    // Null means the vehicle has no photo. Otherwise it holds the hash of the blob in local.blobs.
    val photoSha = rememberSaveable(recordId) { mutableStateOf(vehicle?.info?.photoSha256) }
    // Set by an import or a removal and never cleared, so it keeps the form dirty. It also becomes
    // saveVehicle's photoEdited flag.
    val photoTouched = rememberSaveable(recordId) { mutableStateOf(false) }
    // Путь снимка камеры сохраняется, пока открыта камера.
    val capturedPhotoPath = rememberSaveable(recordId) { mutableStateOf<String?>(null) }
    val confirmingCancel = rememberSaveable(recordId) { mutableStateOf(false) }
    // Also keyed by editingMarketIdentity, so a new value from the caller replaces the user's
    // current choice.
    val editingIdentity = rememberSaveable(recordId, editingMarketIdentity) { mutableStateOf(editingMarketIdentity) }
    // These three use plain remember and are lost when the activity is recreated. The coroutines
    // that set them belong to rememberCoroutineScope and are cancelled when the screen leaves
    // composition.
    val photoBusy = remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf(false) }
    val photoErrorText = remember { mutableStateOf<String?>(null) }

    // Импорт выбранного или снятого фото и запись его хеша.
    fun editPhoto(uri: Uri, capturedPath: String? = null) {
        importVehiclePhoto(
            scope,
            photoBusy,
            photoError,
            photoErrorText,
            context,
            local,
            photoSha,
            photoTouched,
            uri,
            capturedPath,
        )
    }

    // The picker returns null when the user backs out, and then nothing changes.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) editPhoto(uri)
    }
    // On success the temp path goes to the import, which deletes the file afterwards. On cancel
    // the temp file is deleted here at once.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) capturedPhotoPath.value?.let { path ->
            editPhoto(capturedPhotoUri(context, path), path)
        } else capturedPhotoPath.value?.let { File(it).delete() }
    }

    val vin = values.value[VehicleField.Vin.ordinal]
    // Lists are compared by content, so typing a field back to its first text clears the flag. An
    // imported or removed photo keeps it set.
    val fieldsDirty = values.value != initialValues || photoTouched.value
    // Runs after every successful composition, so the caller always has the latest flag. A running
    // photo import counts as dirty, too.
    SideEffect { onDirtyChange(fieldsDirty || photoBusy.value) }

    val camera = LocalFrameScope.current?.permissions?.camera
    val hapticNow = LocalHapticFeedback.current
    val makeFocus = remember { FocusRequester() }
    val focusMake = remember { mutableStateOf(false) }
    // При правке идентичности переводит фокус в поле марки по запросу.
    LaunchedEffect(editingIdentity.value, focusMake.value) {
        if (editingIdentity.value && focusMake.value) {
            makeFocus.requestFocus()
            focusMake.value = false
        }
    }

    val confirmRequester = remember { FocusRequester() }
    val entryRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // The lambda is rebuilt on each composition, so it sees the current dirty state.
    val onBack: () -> Unit = {
        vehicleEditScreenOnBack(fieldsDirty, onCancel, photoBusy, confirmingCancel)
    }
    // Always enabled, so back never goes past this screen on its own: it either opens the dialog
    // or calls onCancel.
    BackHandler(enabled = true, onBack = onBack)

    GarageDesignPage {
        vehicleEditContent(
            onBack,
            makeFocus,
            values,
            photoPicker,
            scope,
            context,
            capturedPhotoPath,
            cameraLauncher,
            camera,
            photoSha,
            photoTouched,
            vin,
            showsRegistration,
            confirmRequester,
            entryRequester,
            focusManager,
            vehicle,
            initialValues,
            local,
            recordId,
            hapticNow,
            onSaved,
            editingIdentity,
            photoBusy,
            photoError,
            photoErrorText,
            recognition,
            recognitionOffline,
            focusMake,
        )
    }
    // Discard calls onCancel and leaves the dialog flag as it is. Keep editing and an outside tap
    // both only close the dialog.
    if (confirmingCancel.value) {
        AlertDialog(
            onDismissRequest = { confirmingCancel.value = false },
            confirmButton = { InUCarButton(stringResource(R.string.vehicle_discard), onClick = onCancel, style = InUCarButtonStyle.Text) },
            dismissButton = { InUCarButton(stringResource(R.string.vehicle_keep_editing), onClick = { confirmingCancel.value = false }, style = InUCarButtonStyle.Text) },
            title = { Text(stringResource(R.string.vehicle_discard_title)) },
            text = { Text(stringResource(R.string.vehicle_discard_message)) },
        )
    }
}

/** Back asks first while there are edits or a photo import runs; otherwise it leaves at once. */
private fun vehicleEditScreenOnBack(
    dirty: Boolean,
    onCancel: () -> Unit,
    photoBusy: MutableState<Boolean>,
    confirmingCancel: MutableState<Boolean>,
) {
    // For example, with no edits but an import still running, back opens the discard dialog
    // instead of leaving.
    if (dirty || photoBusy.value) confirmingCancel.value = true else onCancel()
}

/** Imports the picked or captured photo into the records' blobs and keeps its hash. */
private fun importVehiclePhoto(
    scope: CoroutineScope,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<Boolean>,
    photoErrorText: MutableState<String?>,
    context: Context,
    local: LocalRecords,
    photoSha: MutableState<String?>,
    photoTouched: MutableState<Boolean>,
    uri: Uri,
    capturedPath: String?,
) {
    // The busy and error flags are set before the coroutine starts, so the next frame already
    // disables the buttons and hides an old error.
    photoBusy.value = true
    photoError.value = false
    photoErrorText.value = null
    scope.launch {
        try {
            // The hash is replaced only on success, so a failed import keeps the previous photo.
            photoSha.value = importGaragePhoto(context.contentResolver, uri, local.blobs)
            photoTouched.value = true
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // showing an error.
            throw cancelled
        } catch (_: Exception) {
            photoError.value = true
            photoErrorText.value = context.getString(R.string.garage_photo_retry)
        } finally {
            // This runs on success, failure and cancellation alike, so the buttons are always
            // enabled again.
            photoBusy.value = false
            // The camera's temporary file is no longer needed once imported (or refused).
            capturedPath?.let { File(it).delete() }
        }
    }
}

/** The content URI the camera writes [path] through (the garage photos FileProvider). */
private fun capturedPhotoUri(context: Context, path: String): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.garage.photos", File(path))

/** The editor's column: photo, make and model, numbers, and the save button. */
@Composable
private fun ColumnScope.vehicleEditContent(
    onBack: () -> Unit,
    makeFocus: FocusRequester,
    values: MutableState<ArrayList<String>>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    context: Context,
    capturedPhotoPath: MutableState<String?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    camera: (((Boolean) -> Unit) -> Unit)?,
    photoSha: MutableState<String?>,
    photoTouched: MutableState<Boolean>,
    vin: String,
    showsRegistration: Boolean,
    confirmRequester: FocusRequester,
    entryRequester: FocusRequester,
    focusManager: FocusManager,
    vehicle: Vehicle?,
    initialValues: ArrayList<String>,
    local: LocalRecords,
    recordId: String,
    hapticNow: HapticFeedback,
    onSaved: (Vehicle) -> Unit,
    editingIdentity: MutableState<Boolean>,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<Boolean>,
    photoErrorText: MutableState<String?>,
    recognition: VehicleRecognitionGateway,
    recognitionOffline: Boolean,
    focusMake: MutableState<Boolean>,
) {
    // These states belong to this column only; save and recognition results never leave it except
    // through onSaved and the shared states.
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<Int?>(null) }
    val recognizing = remember { mutableStateOf(false) }
    val recognized = remember { mutableStateOf<List<String>?>(null) }
    // Writes a fresh list: changing the current list in place and assigning it back would compare
    // equal and trigger no recomposition.
    val setField = { field: VehicleField, text: String ->
        values.value = ArrayList(values.value).also { it[field.ordinal] = text }
    }
    // While saving or importing a photo, every input and action button below is disabled.
    val busy = saving.value || photoBusy.value
    GarageDesignHeader(R.string.vehicle_default_title, onBack)

    SectionTitle(R.string.vehicle_photo)
    photoSha.value?.let { sha ->
        VehiclePhoto(local, sha, Modifier.fillMaxWidth().aspectRatio(4f / 3f), true)
    }
    if (photoBusy.value) InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_photo_preparing))
    // The stored error text is shown only while the error flag is set. A new import clears both.
    photoErrorText.value?.takeIf { photoError.value }?.let { Text(it, color = InUCarPalette.danger) }
    PhotoButtons(
        if (photoSha.value == null) R.string.garage_photo_choose else R.string.garage_photo_replace,
        { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        R.string.vehicle_camera,
        {
            // Makes a temp file car-*.jpg under cacheDir/garage-camera and stores its path before
            // launching, so the camera result can find it. Any failure while making the file or
            // launching shows the camera error instead.
            val launch = {
                try {
                    val folder = File(context.cacheDir, "garage-camera").apply { mkdirs() }
                    val file = File.createTempFile("car-", ".jpg", folder)
                    capturedPhotoPath.value = file.absolutePath
                    cameraLauncher.launch(capturedPhotoUri(context, file.absolutePath))
                } catch (_: Exception) {
                    photoError.value = true
                    photoErrorText.value = context.getString(R.string.vehicle_camera_error)
                }
            }
            // With no camera permission hook from the frame scope, the camera opens directly.
            // Otherwise it opens only after permission is granted, and a denial does nothing.
            if (camera == null) launch() else camera { granted -> if (granted) launch() }
        },
        !busy,
    )
    // Removal only clears the hash and marks the photo as edited; no blob is deleted here.
    if (photoSha.value != null) {
        InUCarButton(
            text = stringResource(R.string.vehicle_remove_photo),
            onClick = { photoSha.value = null; photoTouched.value = true },
            style = InUCarButtonStyle.Text,
            enabled = !busy,
        )
    }
    Text(text = stringResource(R.string.garage_photo_footer), color = InUCarPalette.secondaryText)
    val sha = photoSha.value
    // Recognition is offered only when there is a photo and the gateway reports it is available.
    // Offline, only a status is shown.
    if (sha != null && recognition.isAvailable) {
        if (recognitionOffline) {
            InUCarState(InUCarStateKind.Offline, stringResource(R.string.garage_market_offline))
        } else {
            InUCarButton(
                text = stringResource(if (recognizing.value) R.string.garage_recognition_pending else R.string.garage_recognition_start),
                onClick = {
                    recognizing.value = true
                    scope.launch {
                        try {
                            // If the blob cannot be read, an empty byte array is sent instead.
                            val found = recognition.recognize(local.blobs.read(sha) ?: ByteArray(0))
                            recognized.value = applyRecognition(found, sha, vin, photoBusy, photoSha, values, editingIdentity)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                            // When recognition fails, the form switches to manual make and model
                            // entry and asks for focus on the make field. The LaunchedEffect in
                            // VehicleEditScreen handles that focus request.
                            recognized.value = null
                            editingIdentity.value = true
                            focusMake.value = true
                        } finally {
                            recognizing.value = false
                        }
                    }
                },
                modifier = Modifier.testTag("vehicle-recognize"),
                style = InUCarButtonStyle.Secondary,
                enabled = !busy && !recognizing.value,
            )
        }
        // A success line appears only when at least one value came back. A null or empty result
        // shows nothing.
        recognized.value?.takeIf { it.isNotEmpty() }?.let {
            Text(stringResource(R.string.garage_recognition_success, it.joinToString(", ")))
        }
    }
    // Brand and model use the same field. Only Brand carries makeFocus, the target of the
    // recognition-failure focus request.
    listOf(VehicleField.Brand, VehicleField.Model).forEach { field ->
        EditorField(
            field = field,
            value = values.value[field.ordinal],
            enabled = !busy,
            modifier = if (field == VehicleField.Brand) Modifier.focusRequester(makeFocus) else Modifier,
            imeAction = ImeAction.Next,
            change = { setField(field, it) },
        )
    }

    SectionTitle(R.string.vehicle_numbers)
    // The keyboard's Next key moves focus to confirmRequester, which is handed on to
    // PlateAndRegistration.
    EditorField(
        field = VehicleField.Vin,
        value = vin,
        enabled = !busy,
        imeAction = ImeAction.Next,
        actions = KeyboardActions(onNext = { confirmRequester.requestFocus() }),
        change = { setField(VehicleField.Vin, it) },
    )
    // Renders nothing for a blank VIN.
    EditorVinHint(vin)
    PlateAndRegistration(
        values.value,
        !busy,
        showsRegistration,
        confirmRequester,
        entryRequester,
        { focusManager.clearFocus() },
        setField,
    )
    Text(text = stringResource(R.string.garage_numbers_footer), color = InUCarPalette.secondaryText)
    saveError.value?.let { Text(stringResource(it), color = InUCarPalette.danger) }
    // This is the list from the composition that drew the button. The button is redrawn on every
    // edit, so a click saves the latest values.
    val current = values.value
    // A hidden registration field counts as empty, so its stored text cannot affect whether saving
    // is allowed.
    val canSave = canSaveVehicle(
        vin = current[VehicleField.Vin.ordinal],
        plate = current[VehicleField.Plate.ordinal],
        sts = if (showsRegistration) current[VehicleField.Sts.ordinal] else "",
        hasPhoto = photoSha.value != null,
        identity = current[VehicleField.Brand.ordinal] to current[VehicleField.Model.ordinal],
    )
    InUCarButton(
        text = stringResource(R.string.save),
        onClick = {
            saving.value = true
            saveError.value = null
            scope.launch {
                try {
                    // A new vehicle starts from an info with only createdAtMs set. An existing one
                    // keeps every info field that this form does not edit.
                    val before = vehicle?.info ?: VehicleInfo(createdAtMs = System.currentTimeMillis())
                    // Every text is trimmed, and blank results are stored as null. VIN and plate
                    // also go through their owner normalizers, so an input of spaces becomes null.
                    val fields = before.copy(
                        brand = current[VehicleField.Brand.ordinal].trim().ifBlank { null },
                        modelName = current[VehicleField.Model.ordinal].trim().ifBlank { null },
                        vin = normalizeOwnerVin(current[VehicleField.Vin.ordinal].trim()).ifBlank { null },
                        plate = normalizeOwnerPlate(current[VehicleField.Plate.ordinal].trim()).ifBlank { null },
                        photoSha256 = photoSha.value,
                    )
                    // The registration value comes from editedRegistrationNumber, which receives
                    // the visibility flag and the first and current Sts texts.
                    val saved = local.saveVehicle(
                        recordId,
                        fields,
                        before,
                        isNew = vehicle == null,
                        photoEdited = photoTouched.value,
                        registration = editedRegistrationNumber(
                            showsRegistration,
                            initialValues[VehicleField.Sts.ordinal],
                            current[VehicleField.Sts.ordinal],
                        ),
                    )
                    // Feedback and onSaved run only after saveVehicle returns without throwing.
                    hapticNow.performHapticFeedback(HapticFeedbackType.Confirm)
                    onSaved(saved)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // The form keeps every value, so the user can try saving again.
                    saveError.value = R.string.garage_save_retry
                } finally {
                    saving.value = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("vehicle-save"),
        enabled = canSave && !busy,
    )
}

/** The registration number stored for [vehicleId], null while it is read: the editor takes its fields once. */
@Composable
fun rememberRegistrationNumber(local: LocalRecords, vehicleId: String?): String? =
    produceState<String?>(null, local, vehicleId) { value = local.registrationNumber(vehicleId) }.value

/**
 * Shows a hint under the VIN field from a decode that runs off the main thread and is redone when
 * the VIN or the decoder's reference revision changes.
 */
@Composable
internal fun EditorVinHint(vin: String) {
    // Returns before collecting the revision flow or starting any decode.
    if (vin.isBlank()) return
    val hintContext = LocalContext.current
    val vinReference = VinDecoder.referenceRevision(hintContext)
        .collectAsStateWithLifecycle()
    // Подсказка пересчитывается при смене VIN или ревизии справочника
    key(vin, vinReference.value) {
        // This producer is keyed only by context, but the surrounding key() makes a new group for
        // each VIN and revision pair. The old decode is cancelled and the value is null, showing
        // nothing, until the new one finishes.
        val vinDecode by produceState<VinDecoder.Result?>(null, hintContext) {
            // The decode runs on the IO dispatcher so it does not block composition.
            value = withContext(Dispatchers.IO) {
                DecodeVin(hintContext, vin)()
            }
        }
        vinDecode?.let { hint ->
            when {
                // A VIN that cannot be recognized gets the invalid-VIN note.
                !hint.isRecognized -> Text(
                    stringResource(R.string.garage_future_invalid),
                    color = InUCarPalette.secondaryText,
                )

                // A recognized VIN with neither manufacturer nor model year shows a note only if
                // vinNoteResource has one. Otherwise the full VehicleVinHint is shown.
                hint.manufacturer == null && hint.modelYear == null -> vinNoteResource(hint)?.let {
                    Text(stringResource(it), color = InUCarPalette.secondaryText)
                }

                else -> VehicleVinHint(hint)
            }
        }
    }
}

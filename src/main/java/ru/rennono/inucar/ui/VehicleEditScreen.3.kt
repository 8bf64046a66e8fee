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
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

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
    // A new record gets its id once; it survives recreation and is replaced only when the vehicle
    // id changes.
    val recordId = rememberSaveable(vehicle?.id) { vehicle?.id ?: local.newId() }
    // Исходный снимок полей: правка, вернувшаяся к нему, не считается изменением.
    val initialValues = rememberSaveable(recordId) { initialFields(vehicle?.info, registration, dossierVin) }
    // A copy, so edits never change the initial snapshot they are compared against.
    val values = rememberSaveable(recordId) { mutableStateOf(ArrayList(initialValues)) }
    val photoSha = rememberSaveable(recordId) { mutableStateOf(vehicle?.info?.photoSha256) }
    val photoTouched = rememberSaveable(recordId) { mutableStateOf(false) }
    // Путь снимка камеры сохраняется, пока открыта камера.
    val capturedPhotoPath = rememberSaveable(recordId) { mutableStateOf<String?>(null) }
    val confirmingCancel = rememberSaveable(recordId) { mutableStateOf(false) }
    // Also keyed on the argument, so a new editingMarketIdentity value resets the local flag.
    val editingIdentity = rememberSaveable(recordId, editingMarketIdentity) { mutableStateOf(editingMarketIdentity) }
    // Plain remember: busy and error state are not restored after recreation.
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

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) editPhoto(uri)
    }
    // TakePicture reports only success, so the target path must be stored before launch.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) capturedPhotoPath.value?.let { path ->
            editPhoto(capturedPhotoUri(context, path), path)
        }
    }

    // Values are indexed by VehicleField ordinal, so the list order must match the enum order.
    val vin = values.value[VehicleField.Vin.ordinal]
    // Lists compare by content, so editing fields back to their initial values clears this, but a
    // touched photo keeps it dirty.
    val fieldsDirty = values.value != initialValues || photoTouched.value
    // Reported after every composition; an unfinished photo import counts as a change, so the
    // parent sees the form as dirty while it runs.
    SideEffect { onDirtyChange(fieldsDirty || photoBusy.value) }

    val camera = LocalFrameScope.current?.permissions?.camera
    val hapticNow = LocalHapticFeedback.current
    val makeFocus = remember { FocusRequester() }
    val focusMake = remember { mutableStateOf(false) }
    // При правке идентичности переводит фокус в поле марки по запросу.
    LaunchedEffect(editingIdentity.value, focusMake.value) {
        if (editingIdentity.value && focusMake.value) {
            makeFocus.requestFocus()
            // Clearing the request lets a later request restart this effect.
            focusMake.value = false
        }
    }

    val confirmRequester = remember { FocusRequester() }
    val entryRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val onBack: () -> Unit = {
        vehicleEditScreenOnBack(fieldsDirty, onCancel, photoBusy, confirmingCancel)
    }
    // Always enabled, so system back goes through the same handler as the screen's own back.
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
    // Discard calls onCancel without clearing the flag; only dismissal closes the dialog.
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

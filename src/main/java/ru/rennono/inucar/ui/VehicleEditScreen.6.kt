/*
 * Holds helpers for the vehicle edit screen. Field edits are forwarded into the shared values
 * state, and the photo area shows either a skeleton or the photo. A camera request goes through an
 * optional permission callback before it launches. Saving builds a VehicleInfo from the field list
 * and hands the rest to a coroutine. photoLoading is read by the photo section and set by
 * saveVehicle, so a caller that passes the same state sees the skeleton during a save.
 */
package ru.rennono.inucar.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.editedRegistrationNumber
import ru.rennono.inucar.feature.garage.normalizeOwnerPlate
import ru.rennono.inucar.feature.handbook.VehicleVinHint
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.feature.handbook.vinNoteResource
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius

/**
 * Keeps field editing to a single call on values, while setField does the actual update.
 */
private fun onVehicleFieldChanged(
    field: VehicleField,
    values: MutableState<ArrayList<String>>,
    value: String,
) {
    values.setField(field, value)
}

@Composable
private fun ColumnScope.vehiclePhotoSection(
    records: LocalRecords,
    photoLoading: MutableState<Boolean>,
    photoPath: MutableState<String?>,
) {
    // The skeleton and the photo share one 210 dp full-width modifier, so the area keeps its
    // height when loading ends. Only the photo is clipped to rounded corners.
    val photoModifier = Modifier
        .fillMaxWidth()
        .height(210.dp)
    if (photoLoading.value) {
        InUCarMediaSkeleton(photoModifier)
    } else {
        VehiclePhoto(
            records = records,
            photo = photoPath.value,
            modifier = photoModifier.clip(RoundedCornerShape(InUCarRadius.control)),
        )
    }
}

private fun requestCameraPermission(
    permissionRequester: (((Boolean) -> Unit) -> Unit)?,
    scope: CoroutineScope,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    context: Context,
    pendingCameraReference: MutableState<Boolean>,
    pendingCameraImage: MutableState<String?>,
) {
    // Both branches below end in this callback: a granted result starts the camera and a denied
    // one does nothing.
    val onPermission: (Boolean) -> Unit = { granted ->
        scope.launchCamera(
            launcher = cameraLauncher,
            context = context,
            pendingCameraReference = pendingCameraReference,
            pendingCameraImage = pendingCameraImage,
            granted = granted,
        )
    }
    // Без запроса разрешения камера запускается сразу
    if (permissionRequester == null) {
        onPermission(true)
    } else {
        permissionRequester(onPermission)
    }
}

private fun CoroutineScope.launchCamera(
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    context: Context,
    pendingCameraReference: MutableState<Boolean>,
    pendingCameraImage: MutableState<String?>,
    granted: Boolean,
) {
    // A false grant returns without launching and leaves the pending camera states untouched.
    if (granted) {
        // The suspending camera start runs in the given scope, so the permission callback itself
        // does not need to suspend.
        launch {
            launchCameraSuspend(launcher, context, pendingCameraReference, pendingCameraImage)
        }
    }
}

internal fun saveVehicle(
    focusManager: FocusManager,
    vehicle: Vehicle?,
    vin: ArrayList<String>,
    profile: String?,
    duplicateVin: Boolean,
    scope: CoroutineScope,
    values: MutableState<ArrayList<String>>,
    photoLoading: MutableState<Boolean>,
    pendingIndex: MutableState<Int?>,
    records: LocalRecords,
    stsImage: String?,
    haptics: HapticFeedback,
    permissionRequester: ((Boolean) -> Unit) -> Unit,
    savedMessage: MutableState<Boolean>,
    duplicateRecord: MutableState<Boolean>,
) {
    // Focus is dropped from the active text field before any values are read.
    focusManager.clearFocus()
    // A new vehicle has no info, so an empty VehicleInfo is the base. copy keeps every field of an
    // existing record that this form does not set.
    val base = vehicle?.info ?: VehicleInfo()
    // The list passed as vin holds every form field indexed by VehicleField ordinal, so it needs
    // an entry for each field read here.
    val vinValue = vin[VehicleField.Vin.ordinal]
    val plateValue = vin[VehicleField.Plate.ordinal]
    // When the normalized plate is blank, plate is stored as null rather than as an empty string.
    val info = base.copy(
        brand = vin[VehicleField.Brand.ordinal],
        model = vin[VehicleField.Model.ordinal],
        vin = vinValue,
        plate = normalizeOwnerPlate(plateValue).takeIf(String::isNotBlank),
    )
    // profile!! throws if no profile is set, and this happens before any state below is changed.
    val storedNumber = VinDecoder.numberForStorage(profile!!, vin[VehicleField.Vin.ordinal])
    // The list held by values is captured now, so a later replacement of values.value does not
    // reach this save.
    val workingLinked = values.value
    val plateNumber = vin[VehicleField.Sts.ordinal]
    // duplicateVin, the form's Sts entry and the Sts entry of the working list together decide the
    // registration number to persist.
    val persistedPlate = editedRegistrationNumber(duplicateVin, plateNumber, workingLinked[VehicleField.Sts.ordinal])
    // Loading is raised and pendingIndex is cleared synchronously, before the coroutine starts, so
    // the photo section shows its skeleton on the next recomposition.
    photoLoading.value = true
    pendingIndex.value = null
    scope.launch {
        saveVehicleCoroutine(vehicle, storedNumber, info, workingLinked, vin, records, stsImage, persistedPlate, haptics, permissionRequester, savedMessage, duplicateRecord, pendingIndex, photoLoading)
    }
}

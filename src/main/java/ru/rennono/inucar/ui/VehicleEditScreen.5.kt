/*
 * Lays out the body of the vehicle editor inside a column. The caller owns every MutableState
 * passed in. `fields` holds one string per VehicleField, read by `field.ordinal`. The manual
 * brand/model inputs, the recognition check, the number fields and the save gate all read and
 * write that same list. A photo chosen with the picker or the camera ends up in `photoPath`, which
 * feeds the preview, the recognition block and the save call. The `saving`, `cameraUri` and
 * `photoPreparing` flags turn controls off or hide them while work is still running.
 */
package ru.rennono.inucar.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.feature.garage.canSaveVehicle
import ru.rennono.inucar.feature.garage.isGaragePlantName
import ru.rennono.inucar.feature.garage.VehiclePhotoRecognition
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

// Page content of the vehicle editor: header, manual brand/model fields, the photo block
// with recognition, the VIN, plate and registration fields and the save button.
@Composable
private fun ColumnScope.VehicleEditColumnContent(
    onBack: () -> Unit,
    brandFocus: FocusRequester,
    fields: MutableState<ArrayList<String>>,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    context: Context,
    cameraUri: MutableState<Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    prepareCameraUri: (Context) -> Uri?,
    photoPath: MutableState<String?>,
    photoRemoved: MutableState<Boolean>,
    vin: String,
    stsEnabled: Boolean,
    plateFocus: FocusRequester,
    stsFocus: FocusRequester,
    focusManager: FocusManager,
    vehicle: Vehicle,
    list: ArrayList<String>,
    records: LocalRecords,
    id: String,
    feedback: HapticFeedback,
    onSaved: (Vehicle) -> Unit,
    manualIdentity: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    photoPreparing: MutableState<Boolean>,
    errorRes: MutableState<Int?>,
    gateway: VehicleRecognitionGateway,
    recognitionForced: Boolean,
    manualIdentityRequested: MutableState<Boolean>,
) {
    GarageDesignHeader(R.string.vehicle_default_title, onBack)
    // Brand and model inputs show only in manual identity mode. The manual button further down, or
    // the recognition handler that is given `manualIdentity`, can switch that mode.
    if (manualIdentity.value) {
        // The order of this list is the order the fields appear on screen. Each value is read by
        // ordinal, so `fields` must have an entry at each of these indexes.
        listOf(VehicleField.Brand, VehicleField.Model).forEach { field ->
            val value = fields.value[field.ordinal]
            // Only the Brand field gets `brandFocus`, so a request on that requester lands on the
            // first identity input.
            EditorField(
                field = field,
                value = value,
                enabled = !saving.value,
                modifier = if (field == VehicleField.Brand) Modifier.focusRequester(brandFocus) else Modifier,
                onChange = remember(fields, field) { { given: String -> updateIdentityField(field, fields, given) } },
            )
        }
    }
    SectionTitle(R.string.vehicle_photo)
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        VehiclePhotoPreview(records, photoPreparing, photoPath)
    }
    // The choose label becomes the replace label once a photo path exists.
    PhotoButtons(
        chooseText = if (photoPath.value == null) R.string.garage_photo_choose else R.string.garage_photo_replace,
        onChoose = remember(photoLauncher) {
            {
                // The picker is limited to images, so no video comes back through `photoLauncher`.
                photoLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            }
        },
        cameraText = R.string.vehicle_camera,
        onCamera = remember(scope, context, cameraUri, cameraLauncher, prepareCameraUri) {
            {
                // `errorRes` is handed to the capture helper, so a capture error can show in the
                // error state near the bottom. The photo buttons stay off while `cameraUri` is
                // non-null, which is while a capture URI is pending.
                startCameraCapture(prepareCameraUri, scope, cameraLauncher, context, cameraUri, errorRes)
            }
        },
        enabled = !saving.value && cameraUri.value == null,
    )
    photoPath.value?.let {
        // Clears the path and sets `photoRemoved` together. Both values go to `saveVehicle` later.
        InUCarButton(text = stringResource(R.string.vehicle_remove_photo), onClick = remember(photoPath, photoRemoved) { { photoPath.value = null; photoRemoved.value = true } }, style = InUCarButtonStyle.Text, enabled = !saving.value)
    }
    if (photoPreparing.value) InUCarState(kind = InUCarStateKind.Loading, message = stringResource(R.string.garage_photo_preparing))
    Text(text = stringResource(R.string.garage_photo_footer), color = InUCarPalette.secondaryText)
    // The snapshot is null while the photo is still being prepared, so the recognition block and
    // the manual button appear only for a finished photo.
    val recognitionSnapshot = photoPath.value.takeUnless { photoPreparing.value }
    recognitionSnapshot?.let { snapshot ->
        val brand = fields.value[VehicleField.Brand.ordinal]
        val model = fields.value[VehicleField.Model.ordinal]
        // Recognition is offered while the identity is incomplete. For example, brand "" with
        // model "X" gives true. A non-blank brand that is not a plant name, together with a
        // non-blank model, gives false.
        val canRecognize = (brand.isBlank() || isGaragePlantName(brand)) || model.isBlank()
        // `recognitionForced` shows the block even when the gateway reports it is unavailable. The
        // same flag turns on the reliable VIN fallback.
        if (gateway.isAvailable || recognitionForced) {
            // When any of these keys changes, for example a new photo or an edited VIN, the
            // recognition subtree is rebuilt with fresh remembered state.
            key(records, id, vin, snapshot) {
                VehiclePhotoRecognition(
                    canRecognize = canRecognize,
                    readPhoto = remember(records, snapshot) { recognitionPhotoReader(records, snapshot) },
                    gateway = remember(gateway) { gateway::recognize },
                    enabled = !saving.value,
                    useReliableVinFallback = recognitionForced,
                    onRecognized = remember(photoPath, snapshot, fields, vin, manualIdentity) {
                        // The handler is built for this exact snapshot and VIN. It gets the state
                        // holders it may update, including `saving` and `manualIdentity`.
                        recognitionResultHandler(snapshot, vin, saving, photoPath, fields, manualIdentity)
                    },
                )
            }
        }
        // Offered only while identity is not manual and still needs recognition. Clicking it sets
        // both the mode and the requested flag.
        if (!manualIdentity.value && canRecognize) {
            InUCarButton(
                text = stringResource(R.string.garage_recognition_manual),
                onClick = remember(feedback, manualIdentity) { { feedback.performHapticFeedback(HapticFeedbackType.ContextClick); manualIdentity.value = true; manualIdentityRequested.value = true } },
                style = InUCarButtonStyle.Text,
                enabled = !saving.value,
            )
        }
    }
    SectionTitle(R.string.vehicle_numbers)
    // The Next action moves focus to the plate region field.
    EditorField(field = VehicleField.Vin, value = vin, enabled = !saving.value, imeAction = ImeAction.Next, keyboardActions = KeyboardActions(onNext = { plateFocus.requestFocus() }), onChange = remember(fields) { { setField(fields, VehicleField.Vin, it) } })
    EditorVinHint(value = vin)
    // The registration part of `PlateAndRegistration` is driven by `stsEnabled`. Done drops focus
    // from every input.
    PlateAndRegistration(fields = fields.value, enabled = !saving.value, gatewayEnabled = stsEnabled, regionFocus = plateFocus, seriesFocus = stsFocus, onDone = remember(focusManager) { { focusManager.clearFocus() } }, onChange = remember(fields) { { field: VehicleField, value: String -> setField(fields, field, value) } })
    Text(text = stringResource(R.string.garage_numbers_footer), color = InUCarPalette.secondaryText)
    // Any string resource set in `errorRes` by capture or save shows here.
    errorRes.value?.let { InUCarState(kind = InUCarStateKind.Error, message = stringResource(it)) }
    // The skeleton shows only while saving without photo preparation, so it does not stack with
    // the preparing indicator above.
    if (saving.value && !photoPreparing.value) GarageLoadingSkeleton()
    // Save stays off while saving, while a camera capture is pending, or until `canSaveVehicle`
    // accepts the inputs. The registration value counts as "" when `stsEnabled` is false. Brand
    // and model are checked only in manual mode; otherwise null is passed.
    InUCarButton(
        text = stringResource(R.string.save),
        onClick = remember(focusManager, vehicle, list, vin, fields, stsEnabled, scope, records, photoPath, id, photoRemoved, feedback, onSaved) {
            {
                // Gets the current `saving` and `errorRes` holders, so the save can set the
                // loading and error states shown above.
                saveVehicle(focusManager, vehicle, list, vin, stsEnabled, scope, fields, saving, errorRes, records, id, feedback, onSaved, photoPath, photoRemoved)
            }
        },
        enabled = !saving.value && cameraUri.value == null && canSaveVehicle(
            vin,
            fields.value[VehicleField.Plate.ordinal],
            fields.value[VehicleField.Sts.ordinal].takeIf { stsEnabled } ?: "",
            photoPath.value != null,
            if (manualIdentity.value) fields.value[VehicleField.Brand.ordinal] to fields.value[VehicleField.Model.ordinal] else null,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

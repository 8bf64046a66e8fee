/*
 * Renders the offline profile screen: a card about the offline state with a reconnect action, the
 * first garage vehicle or a state for it, a notifications row, and an inline plate editor. What
 * appears depends on three inputs: the garage content, whether local records exist, and a saveable
 * id for the open plate editor. The editor is shown only while that id equals the displayed
 * vehicle's id, and it closes by resetting the id to null. Reconnecting, retrying a failed load
 * and opening the garage all go through the view model.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.formattedPlate
import ru.rennono.inucar.ui.vehicleName

@Composable
private fun OfflineProfile(
    account: Screen.Account,
    local: LocalRecords?,
    garage: GarageContent,
    model: InUCarViewModel,
    openNotifications: () -> Unit,
    vehicleFocusModifier: Modifier,
) {
    // The id of the vehicle whose plate editor is open, or null when it is closed;
    // rememberSaveable keeps it across configuration changes.
    var plateId by rememberSaveable { mutableStateOf<String?>(null) }
    // Only the first vehicle of a Ready garage is used; Loading, Failed or an empty vehicle list
    // all give null.
    val vehicle = (garage as? GarageContent.Ready)?.vehicles?.firstOrNull()
    // The focus modifier goes to the vehicle row when that row is shown.
    ContinueLocally(model, if (local != null && vehicle != null) Modifier else vehicleFocusModifier)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            InUCarState(
                InUCarStateKind.Offline,
                stringResource(R.string.profil_offline),
                body = stringResource(R.string.profil_offline_note),
            )
            // The last-account line appears only when the identity has a profile name.
            account.identity.profileName?.let { profileName ->
                Text(
                    stringResource(R.string.profil_last_account, profileName),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
            InUCarButton(
                stringResource(R.string.profil_reconnect),
                model::retrySession,
                style = InUCarButtonStyle.Secondary,
            )
            ProfileNote(R.string.profil_offline_deletion)
        }
    }
    Text(
        stringResource(R.string.profil_your_vehicle),
        style = InUCarType.heading,
        modifier = Modifier.semantics { heading() },
    )
    InUCarCard(Modifier.fillMaxWidth()) {
        // Without local records the card shows loading whatever the garage state is, because the
        // thumbnail and the plate editor both need those records.
        if (local == null) {
            InUCarState(
                InUCarStateKind.Loading,
                stringResource(R.string.profil_vehicle_loading),
            )
        } else {
            when (garage) {
                GarageContent.Loading -> InUCarState(
                    InUCarStateKind.Loading,
                    stringResource(R.string.profil_vehicle_loading),
                )
                is GarageContent.Failed -> VehicleLoadError(
                    garage.error,
                    model::retrySession,
                )
                is GarageContent.Ready -> {
                    // A Ready garage with no vehicles shows an empty state that points to the
                    // garage.
                    if (vehicle == null) {
                        InUCarState(
                            InUCarStateKind.Empty,
                            stringResource(R.string.profil_vehicle_placeholder),
                            body = stringResource(R.string.profil_vehicle_note),
                            action = InUCarStateAction(stringResource(R.string.profil_open_garage), model::openGarage),
                        )
                    } else {
                        val name = vehicleName(vehicle.info)
                        // A missing plate is formatted from an empty string. An empty result hides
                        // the plate subtitle through ifEmpty and labels the button for adding a
                        // plate instead of editing one.
                        val plate = formattedPlate(vehicle.info.plate.orEmpty())
                        InUCarThumbnailRow(
                            name,
                            vehicleFocusModifier.clickable(role = Role.Button, onClick = model::openGarage),
                            plate.ifEmpty { null },
                            thumbnail = {
                                LocalVehicleThumbnail(local, vehicle)
                            },
                        )
                        // The button only records the vehicle id; the check at the end of the
                        // function opens the editor.
                        InUCarButton(
                            stringResource(if (plate.isEmpty()) R.string.profil_plate_add else R.string.profil_edit_plate),
                            { plateId = vehicle.id },
                            style = InUCarButtonStyle.Text,
                        )
                    }
                }
            }
        }
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(stringResource(R.string.profil_notifications), openNotifications)
    }
    // Comparing against the current vehicle's id keeps a saved id from opening the editor when a
    // different vehicle, or no vehicle, is now shown. The editor starts from the stored plate or
    // an empty string, and its callback clears plateId to close it.
    if (local != null && vehicle != null && plateId == vehicle.id) {
        ProfilePlateEditor(
            local,
            vehicle.id,
            vehicle.info.plate.orEmpty(),
        ) { plateId = null }
    }
}

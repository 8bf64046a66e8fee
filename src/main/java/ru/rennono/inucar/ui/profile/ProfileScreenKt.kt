/*
 * Draws the profile header card, which combines the signed-in identity with the current vehicle.
 * It builds a visible label and a separate screen-reader description from the same vehicle data.
 * It loads the vehicle photo from the local blob store into Compose state. It then picks one of
 * two layouts: an avatar row with an optional thumbnail below it, or a photo with the identity row
 * laid over its bottom edge. Small helpers cover the offline photo and the error state with a
 * retry action.
 */
package ru.rennono.inucar.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.catch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.UiError
import ru.rennono.inucar.ui.VehiclePhoto
import ru.rennono.inucar.ui.design.InUCarArrangement
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMaterialColor
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarStack
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.formattedPlate
import ru.rennono.inucar.ui.shell.LocalShellDetailCanvas
import ru.rennono.inucar.ui.shell.ShellCanvas
import ru.rennono.inucar.ui.vehicleName

/**
 * Shows the photo referenced by the vehicle's stored SHA through VehiclePhoto, filling whatever
 * space the parent gives it.
 */
@Composable
private fun OfflineProfileVehiclePhoto(records: LocalRecords, vehicle: Vehicle) {
    VehiclePhoto(records, vehicle.info.photoSha256, Modifier.fillMaxSize(), true)
}

/**
 * Shows the error's message resource as an error state, with a try-again button that calls retry.
 */
@Composable
private fun VehicleLoadError(error: UiError, retry: () -> Unit) {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(error.message),
        action = InUCarStateAction(stringResource(R.string.profil_try_again), retry),
    )
}

/**
 * Renders the whole card as a single button that calls openVehicle. The text, the accessibility
 * description and the photo all come from identity and vehicle, and a null vehicle turns the card
 * into an add-vehicle prompt.
 */
@Composable
private fun ProfileVehicleIdentity(
    identity: ProfileIdentity,
    vehicle: Vehicle?,
    local: LocalRecords,
    language: AppLanguage,
    focusModifier: Modifier,
    openVehicle: () -> Unit,
) {
    // A missing profile name falls back to the Telegram name string for Telegram sign-ins, and to
    // the unnamed string for any other provider.
    val profileName = identity.profileName ?: stringResource(
        if (identity.provider == SignInProvider.Telegram) R.string.profil_telegram_name else R.string.profil_unnamed,
    )
    val vehicleName = vehicle?.let { vehicleName(it.info) }
    // A blank plate is treated as absent, so the label never ends in a separator followed by
    // nothing.
    val plate = vehicle?.info?.plate?.takeIf { it.isNotBlank() }
    val addVehicle = stringResource(R.string.profil_add_vehicle)
    // With no vehicle the label is the add-vehicle text. A vehicle without a plate gives just its
    // name, and one with a plate gives "name · formatted plate".
    val visibleLabel = when {
        vehicleName == null -> addVehicle
        plate == null -> vehicleName
        else -> "$vehicleName \u00b7 ${formattedPlate(plate)}"
    }
    // The plate is read out character by character by screen readers.
    val spokenPlate = plate?.filterNot { it.isWhitespace() }?.toList()?.joinToString(" ")
    // Null parts are skipped, and the rest are joined with ". ", so a vehicle without a plate
    // yields "profile. vehicle".
    val description = listOfNotNull(
        profileName,
        vehicleName ?: addVehicle,
        spokenPlate?.let { stringResource(R.string.profil_spoken_plate, it) },
    ).joinToString(". ")
    // The click hint announces opening the editor when there is no vehicle, and opening the
    // vehicle otherwise.
    val hint = stringResource(
        if (vehicle == null) R.string.profil_open_vehicle_editor_hint else R.string.profil_open_vehicle_hint,
    )
    // Any value that does not match the blob SHA format counts as no photo, and no load is
    // attempted for it.
    val photoSha = vehicle?.info?.photoSha256?.takeIf { blobShaFormat.matches(it) }
    // Keying on the store, the vehicle id and the SHA restarts the producer when any of them
    // changes, so a bitmap from a previous vehicle is not carried over.
    val photo = key(local, vehicle?.id, photoSha) {
        // A null value means nothing has arrived yet. Flow errors are turned into Result.failure,
        // so a failed load ends as a value rather than an exception.
        produceState<Result<Bitmap>?>(null) {
            if (photoSha != null) {
                local.blobs.observe(photoSha)
                    .catch { emit(Result.failure(it)) }
                    .collect { value = it }
            }
        }.value
    }
    // The bitmap is null both while loading and after a failure; photo tells the two cases apart.
    val bitmap = photo?.getOrNull()
    // A valid photo reference keeps the photo layout while it loads; a failed load falls back.
    val showsPhoto = photoSha != null && (photo == null || bitmap != null)
    // At a font scale of 1.35 or more, the stacked layout is always used, so large text is not
    // squeezed over the photo.
    val largeFont = LocalDensity.current.fontScale >= 1.35f
    // This cap is used only by the stacked layout. The overlay layout takes its height limit from
    // the box constraints instead.
    val photoMaxHeight = if (LocalShellDetailCanvas.current == ShellCanvas.Compact) 262.dp else 400.dp
    // The minimum height keeps the card at least a minimum touch target. Clipping comes before
    // clickable so the ripple stays inside the rounded corners.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget)
            .clip(RoundedCornerShape(InUCarRadius.control))
            .then(focusModifier)
            .clickable(onClickLabel = hint, role = Role.Button, onClick = openVehicle)
            .semantics { contentDescription = description },
    ) {
        ProfileVehicleIdentityContent(
            largeFont,
            showsPhoto,
            identity,
            language,
            photoMaxHeight,
            profileName,
            visibleLabel,
            bitmap,
            vehicle,
        )
    }
}

/**
 * Chooses the layout. The stacked version puts text beside the avatar and the photo underneath it.
 * The overlay version places the identity row on a scrim across the bottom of the photo.
 */
@Composable
private fun BoxWithConstraintsScope.ProfileVehicleIdentityContent(
    largeFont: Boolean,
    hasPhoto: Boolean,
    identity: ProfileIdentity,
    language: AppLanguage,
    photoMaxHeight: androidx.compose.ui.unit.Dp,
    profileName: String,
    vehicleLabel: String,
    loadedPhoto: Bitmap?,
    vehicle: ru.rennono.inucar.data.Vehicle?,
) {
    // Taken when the font is large or there is no photo, so text never sits on top of an image in
    // those cases.
    if (largeFont || !hasPhoto) {
        InUCarStack(modifier = Modifier.fillMaxWidth(), spacing = 12.dp) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = InUCarArrangement.start,
            ) {
                // Here the avatar carries the profile name as its description.
                ProfileAvatar(
                    identity = identity,
                    language = language,
                    contentDescription = profileName,
                )
                Spacer(Modifier.width(12.dp))
                InUCarStack(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = profileName,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = InUCarMaterialColor.onSurface,
                    )
                    Text(
                        text = vehicleLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        color = InUCarMaterialColor.onSurfaceVariant,
                    )
                }
            }
            // The thumbnail follows the text row only when a photo is expected.
            if (hasPhoto) {
                ProfileVehicleThumbnail(
                    bitmap = loadedPhoto,
                    loading = vehicle != null && loadedPhoto == null,
                    label = vehicleLabel,
                    modifier = Modifier.fillMaxWidth(),
                    maxPhotoHeight = photoMaxHeight,
                )
            }
        }
    } else {
        // The thumbnail may grow up to the height allowed by the surrounding BoxWithConstraints.
        ProfileVehicleThumbnail(
            bitmap = loadedPhoto,
            loading = vehicle != null && loadedPhoto == null,
            label = vehicleLabel,
            modifier = Modifier.fillMaxWidth(),
            maxPhotoHeight = maxHeight,
            overlay = {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(profileVehicleIdentityScrim())
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = InUCarArrangement.start,
                ) {
                    // The avatar has no description here. Surface colours make it stand out
                    // against the scrim.
                    ProfileAvatar(
                        identity = identity,
                        language = language,
                        contentDescription = null,
                        containerColor = InUCarMaterialColor.surface,
                        contentColor = InUCarMaterialColor.onSurface,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Weight lets the text column take the width left over after the avatar and
                    // spacer.
                    InUCarStack(modifier = Modifier.weight(1f)) {
                        // Inverse colours keep the text readable on the dark scrim over the photo.
                        Text(
                            text = profileName,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = InUCarMaterialColor.inverseOnSurface,
                        )
                        Text(
                            text = vehicleLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = InUCarMaterialColor.inverseOnSurface,
                        )
                    }
                }
            },
        )
    }
}

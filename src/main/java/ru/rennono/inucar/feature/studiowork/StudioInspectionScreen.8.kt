package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Photo grid of a damage mark: each photo as a square tile with a delete control,
// followed by the take-photo and pick-photo buttons while editing is allowed.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StudioDamagePhotoGrid(
    photos: List<StudioMarkPhoto>,
    state: StudioWorkspaceState,
    cameraAvailable: Boolean,
    onTakePhoto: () -> Unit,
    tileSize: Dp,
    enabled: Boolean,
    onPickPhoto: () -> Unit,
    onShowPhoto: (String) -> Unit,
    onDeletePhoto: (String) -> Unit,
    deleteEnabled: Boolean,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // Keyed by photo id so that, after a delete, each remaining tile keeps the state that
        // belongs to its own photo rather than to its position.
        photos.forEach { photo ->
            key(photo.id) {
                // Fixed width plus a 1:1 ratio makes the tile square, so a tileSize of 96.dp gives
                // a 96×96 tile.
                Box(modifier = Modifier.width(tileSize).aspectRatio(1f)) {
                    // Read here because stringResource is composable and cannot be called inside
                    // the semantics block.
                    val description = stringResource(R.string.sw_act_photo_description)
                    Surface(
                        onClick = { onShowPhoto(photo.id) },
                        modifier = Modifier.matchParentSize().semantics { contentDescription = description },
                        shape = RoundedCornerShape(InUCarRadius.small),
                        color = InUCarPalette.raised,
                    ) {
                        // The image is hidden from accessibility, so the Surface's description is
                        // the only thing announced for the tile.
                        StudioCarPhoto(
                            state.studioAttachment(photo.fileName),
                            Modifier.fillMaxSize().clearAndSetSemantics { hideFromAccessibility() },
                            ContentScale.Crop,
                        )
                    }
                    // Without edit rights the control is not shown at all; deleteEnabled only
                    // greys it out and keeps it in place.
                    if (state.editable) {
                        val deleteDescription = stringResource(R.string.sw_act_photo_delete)
                        // The touch area is minimumTarget even though the visible circle is only
                        // 28.dp.
                        IconButton(
                            onClick = { onDeletePhoto(photo.id) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(InUCarLayout.minimumTarget)
                                .semantics { contentDescription = deleteDescription },
                            enabled = deleteEnabled,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .background(InUCarPalette.scrim, CircleShape)
                                    .clearAndSetSemantics { hideFromAccessibility() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The glyph's colour follows deleteEnabled so that a disabled
                                // delete also looks disabled.
                                Text(
                                    text = "\u00d7",
                                    color = if (deleteEnabled) InUCarPalette.primaryText else InUCarPalette.disabledText,
                                    style = InUCarType.heading,
                                )
                            }
                        }
                    }
                }
            }
        }
        // At most six photos per mark.
        if (state.editable && photos.size < 6) {
            // Taking a photo is offered only when a camera is available, but picking a photo is
            // offered whenever the limit allows.
            if (cameraAvailable) {
                InUCarButton(
                    stringResource(R.string.volna4_inspection_take_photo),
                    onTakePhoto,
                    Modifier.width(tileSize).heightIn(min = tileSize),
                    InUCarButtonStyle.Secondary,
                    enabled,
                )
            }
            // Same width and minimum height as a photo tile, so the buttons line up with the tiles
            // in the FlowRow.
            InUCarButton(
                stringResource(R.string.sw_photo),
                onPickPhoto,
                Modifier.width(tileSize).heightIn(min = tileSize),
                InUCarButtonStyle.Secondary,
                enabled,
            )
        }
    }
}

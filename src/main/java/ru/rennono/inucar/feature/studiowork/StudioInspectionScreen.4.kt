package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.dossier.rememberVehicleCheckOffline
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Bottom-sheet editor for one damage mark: numbered title, up to 6 photos from the camera or
 * gallery, and a full-screen preview of the selected photo. Closing by swipe or dismiss commits
 * through commitAndClose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudioDamageDialog(
    state: StudioWorkspaceState,
    orderId: String,
    mark: StudioDamageMark,
    number: Int,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val frame = LocalFrameScope.current
    val offline = rememberVehicleCheckOffline(false)
    // The camera-feature lookup runs once per context, not on every recomposition.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    val draft = rememberSaveable { mutableStateOf<String?>(null) }
    val capturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val readError = rememberSaveable { mutableStateOf(false) }
    val preview = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmRemovalId = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmDiscard = rememberSaveable { mutableStateOf(false) }
    // reading and requestingCamera use plain remember, so they start over as false when the
    // activity is recreated. The draft, path and confirmations survive that.
    val reading = remember { mutableStateOf(false) }
    val requestingCamera = remember { mutableStateOf(false) }
    // reading counts as busy just like state.busy, so staging a photo locks editing and closing
    // the dialog's buttons.
    val busy = state.busy || reading.value
    val editable = state.editable && !busy
    // canAdd is false once the mark holds 6 photos, while busy, and while a camera request is
    // pending, so taps cannot queue extra captures past the limit.
    val canAdd = editable && mark.photos.size < 6 && !requestingCamera.value
    val requestClose = {
        commitAndClose(state, mark, onClose, orderId, reading, requestingCamera, draft, readError, haptic)
    }
    // The sheet state captures its confirmValueChange lambda once. Reading requestClose through
    // rememberUpdatedState means a swipe-down always commits with the latest draft, photos and
    // flags.
    val currentRequestClose = rememberUpdatedState(requestClose)
    val filledSheetState = rememberModalBottomSheetState(
        confirmValueChange = { value -> sheetValueChanged(scope, currentRequestClose, value) }
    )
    // The callback reads the path from capturePath because it was saved with rememberSaveable
    // before launch. The path clears first, so a later result cannot touch the same file again.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = capturePath.value
            ?.let(::File)
        capturePath.value = null
        if (file != null) {
            // A cancelled capture, or one whose staging throws, deletes the file, so no empty or
            // unused capture is left behind.
            if (saved) {
                try {
                    stagePhoto(state, scope, reading, readError, context, orderId, mark, captureUri(context, file), file)
                } catch (e: Exception) {
                    file.delete()
                    readError.value = true
                }
            } else {
                file.delete()
            }
        }
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            stagePhoto(state, scope, reading, readError, context, orderId, mark, uri)
        }
    }

    // preview holds a photo id rather than the photo, so it survives recreation through
    // rememberSaveable.
    fun selectedPhoto() = mark.photos.firstOrNull { it.id == preview.value }
    // Photo-add failures get the inspection wording; a local read error shows only when no notice applies.
    val serverMessage = when (val text = state.notice) {
        R.string.sw_act_photo_add_error -> R.string.volna4_inspection_photo_add_error
        R.string.volna4_inspection_save_error,
        R.string.sw_act_delete_mark_error,
        R.string.sw_act_photo_delete_error -> text
        else -> null
    } ?: if (readError.value) R.string.sw_act_photo_read_error else null

    ModalBottomSheet(
        onDismissRequest = requestClose,
        sheetState = filledSheetState,
        sheetMaxWidth = InUCarLayout.contentMaxWidth,
        shape = RoundedCornerShape(
            topStart = InUCarRadius.large,
            topEnd = InUCarRadius.large
        ),
        containerColor = InUCarPalette.canvas,
        contentColor = InUCarPalette.primaryText
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .testTag("damage_dialog")
        ) {
            // At 720dp or wider, photos show as a column of rows and chips wrap to full width.
            // Narrower screens scroll both horizontally.
            val wideLayout = maxWidth >= 720.dp
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = InUCarSpacing.m),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
            ) {
                sheetContent(
                    number, editable, confirmDiscard, readError, state, orderId, mark, haptic, onClose, serverMessage, busy,
                    offline, draft, canAdd, hasCamera, preview, confirmRemovalId, scope, context, capturePath, takePhoto,
                    frame, pickPhoto, requestingCamera, reading, wideLayout
                )
            }
        }
    }
    // The preview sits outside the sheet and is looked up by id each time. If that photo is
    // removed, selectedPhoto() returns null and the preview disappears.
    selectedPhoto()?.let { selected ->
        key(selected.id) {
            // Keyed on the preview state object so the close lambda keeps its identity across
            // recompositions.
            val closePreview = remember(preview) { { preview.value = null } }
            StudioDamagePhotoPreview(
                state,
                selected.fileName,
                offline,
                closePreview
            )
        }
    }
}

/**
 * Sheet body: header with the save or close button, a server or read error, the picture,
 * suggestion chips, and the photo controls and list. The middle column takes the remaining height
 * and scrolls.
 */
@Composable
private fun ColumnScope.sheetContent(
    number: Int,
    editable: Boolean,
    confirmDiscard: MutableState<Boolean>,
    readError: MutableState<Boolean>,
    state: StudioWorkspaceState,
    orderId: String,
    mark: StudioDamageMark,
    haptic: HapticFeedback,
    onClose: () -> Unit,
    serverMessage: Int?,
    busy: Boolean,
    offline: Boolean,
    draft: MutableState<String?>,
    canAdd: Boolean,
    hasCamera: Boolean,
    preview: MutableState<String?>,
    confirmRemovalId: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    capturePath: MutableState<String?>,
    takePhoto: ActivityResultLauncher<Uri>,
    frame: WiringScope,
    pickPhoto: ActivityResultLauncher<PickVisualMediaRequest>,
    requestingCamera: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    wideLayout: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .semantics { heading() }
        ) {
            Text(
                text = stringResource(R.string.sw_damage_dialog_title, number),
                style = MaterialTheme.typography.titleLarge,
                color = InUCarPalette.primaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = stringResource(R.string.sw_damage_photo_limit, mark.photos.size),
                style = MaterialTheme.typography.bodySmall,
                color = InUCarPalette.secondaryText
            )
        }
        // When not editable there is nothing to commit. Transient draft, discard and preview state
        // is cleared and the sheet closes directly instead of going through commitAndClose.
        TextButton(
            onClick = {
                if (!editable) {
                    draft.value = null
                    confirmDiscard.value = false
                    preview.value = null
                    onClose()
                }
            }
        ) {
            Text(stringResource(if (editable) R.string.sw_save else R.string.close))
        }
    }
    // A polite live region lets accessibility services announce a new error without interrupting
    // speech.
    if (serverMessage != null) {
        Text(
            stringResource(serverMessage),
            color = InUCarPalette.danger,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
    }
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
    ) {
        Picture(Modifier.width(520.dp).fillMaxWidth().aspectRatio(1.8f))
        if (offline) {
            Text(
                text = stringResource(R.string.sw_damage_offline),
                style = MaterialTheme.typography.bodySmall,
                color = InUCarPalette.warning
            )
        }
        if (editable) {
            Text(
                text = stringResource(R.string.sw_damage_palette_help),
                style = MaterialTheme.typography.bodySmall,
                color = InUCarPalette.tertiaryText
            )
            if (wideLayout) {
                SuggestionChips(Modifier.fillMaxWidth())
            } else {
                SuggestionChips(
                    Modifier.fillMaxWidth().managerHorizontalScroll(rememberScrollState())
                )
            }
        }
        Text(stringResource(R.string.volna4_inspection_photo_section), style = MaterialTheme.typography.titleSmall)
        if (editable) {
            Text(
                stringResource(R.string.volna4_inspection_photo_hint),
                style = MaterialTheme.typography.bodySmall,
                color = InUCarPalette.secondaryText
            )
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                OutlinedButton(
                    onClick = {
                        readError.value = false
                        requestingCamera.value = true
                        scope.launch {
                            frame.withFrameNanos {}
                            try {
                                val created = captureFile(context)
                                // The path is stored before launching, so the result callback can
                                // find the file even if the activity is recreated while the camera
                                // app is in front.
                                capturePath.value = created.absolutePath
                                takePhoto.launch(captureUri(context, created))
                            } catch (e: Exception) {
                                capturePath.value = null
                                readError.value = true
                                requestingCamera.value = false
                            }
                        }
                    },
                    enabled = canAdd && hasCamera
                ) { Text(stringResource(R.string.sw_damage_camera)) }
                OutlinedButton(
                    onClick = {
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = canAdd
                ) { Text(stringResource(R.string.volna4_inspection_photo_gallery)) }
            }
        }
        if (readError.value) {
            Text(
                stringResource(R.string.sw_act_photo_read_error),
                color = InUCarPalette.danger,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
        }
        if (mark.photos.isEmpty()) {
            EmptyPhotos(Modifier.fillMaxWidth())
        } else {
            if (wideLayout) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    mark.photos.forEach { photo ->
                        key(photo.id) {
                            // photo.id is fixed by the surrounding key, so the lambda only needs
                            // rebuilding if the state holder changes.
                            val removeConfirmation = remember(confirmRemovalId) { { confirmRemovalId.value = photo.id } }
                            // Recomputed only when editable or busy changes.
                            val photoEnabled = remember(editable, busy) { editable && !busy }
                            PhotoRow(
                                photo = photo,
                                onShow = {
                                    preview.value = photo.id
                                },
                                onRemove = removeConfirmation,
                                enabled = photoEnabled
                            )
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().managerHorizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    mark.photos.forEach { photo ->
                        key(photo.id) {
                            val removeConfirmation = remember(confirmRemovalId) { { confirmRemovalId.value = photo.id } }
                            val photoEnabled = remember(editable, busy) { editable && !busy }
                            PhotoChip(
                                photo = photo,
                                onShow = {
                                    preview.value = photo.id
                                },
                                onRemove = removeConfirmation,
                                enabled = photoEnabled
                            )
                        }
                    }
                }
            }
        }
    }
}

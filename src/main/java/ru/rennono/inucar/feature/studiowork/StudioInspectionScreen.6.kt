/*
 * Builds the scrollable body of a damage-mark dialog for a studio inspection. It reads the mark
 * and the workspace permissions, and it writes what the user does into MutableState holders owned
 * by the caller. Chip taps go to onDamageTypeClicked, and note edits pass through
 * studioInspectionNote into noteState. Photo capture and gallery picking reach the photo grid as
 * callbacks. Delete only sets a flag, while Done runs the action that mark.createDoneAction builds
 * from the same saving, noteState and doneFlag holders. Because it is a BoxScope extension, it can
 * only be called inside a Box.
 */
package ru.rennono.inucar.feature.studiowork

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Body of the damage dialog's warm canvas: mark header, damage-type chips,
// note field, photo grid and action buttons.
@Composable
private fun BoxScope.StudioDamageDialogContent(
    errorRes: Int?,
    loading: Boolean,
    offline: Boolean,
    mark: StudioDamageMark,
    noteState: MutableState<String?>,
    enabled: Boolean,
    workspace: StudioWorkspaceState,
    canDeletePhotos: Boolean,
    canReorderPhotos: Boolean,
    photoTitle: MutableState<String>,
    photoComment: MutableState<String>,
    scope: CoroutineScope,
    context: android.content.Context,
    pendingUri: MutableState<Uri?>,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickerFailed: MutableState<Boolean>,
    wiringScope: ru.rennono.inucar.ui.wiring.WiringScope,
    pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    markNumber: Int,
    feedback: HapticFeedback,
    inspectionId: String,
    saving: MutableState<Boolean>,
    markDeleted: MutableState<Boolean>,
    onDone: () -> Unit,
    doneFlag: MutableState<Boolean>,
) {
    // verticalScroll with rememberScrollState keeps the chips, note, photos and buttons reachable
    // when they are taller than the dialog, and the scroll position survives recomposition.
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(InUCarSpacing.pageInset),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
    ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                StudioMarkBadge(markNumber)
                // The mark number appears both in the badge and in the title, and the title is
                // marked as a heading so accessibility services can jump to it.
                Text(stringResource(R.string.sw_act_mark, markNumber), style = InUCarType.title, modifier = androidx.compose.ui.Modifier.semantics { heading() })
            }
            // The three banners are independent checks, so error, loading and offline can all show
            // at once, stacked in this order.
            if (errorRes != null) InUCarState(InUCarStateKind.Error, stringResource(errorRes))
            if (loading) InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
            if (offline) InUCarState(InUCarStateKind.Offline, stringResource(R.string.swb_on_device))
            Text(
                stringResource(R.string.sw_act_mark_question),
                style = InUCarType.stamp,
                color = InUCarPalette.secondaryText,
                modifier = androidx.compose.ui.Modifier.semantics { heading() },
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // There is one chip per enum entry, in declaration order. Selection is worked out
                // again from mark.type on every recomposition, so the chips only change when the
                // click handler updates the mark. The handler also gets the old selected flag, so
                // it can tell a tap on the current type from a change of type.
                StudioDamageType.entries.forEach { type ->
                    val selected = mark.type == type
                    FilterChip(
                        selected = selected,
                        onClick = { onDamageTypeClicked(selected, workspace, feedback, inspectionId, pickerFailed, mark, type) },
                        modifier = androidx.compose.ui.Modifier.heightIn(min = InUCarLayout.minimumTarget),
                        enabled = enabled,
                        shape = CircleShape,
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = enabled,
                            selected = selected,
                            selectedBorderColor = InUCarPalette.gold,
                            selectedBorderWidth = 1.5.dp,
                        ),
                        label = { Text(stringResource(label(type)), style = InUCarType.body) },
                    )
                }
            }
            // A null noteState means nothing has been edited yet, so the stored note is shown.
            // Once the user types, the draft wins even when it is empty, because an empty string
            // is not null. For example, if mark.note is "scratch" and the user clears the field,
            // noteState becomes "" and the field shows "".
            StudioField(
                label = R.string.sw_client_note,
                value = noteState.value ?: mark.note,
                enabled = enabled,
                singleLine = false,
                minLines = 3,
                onValueChange = { noteState.value = studioInspectionNote(it) },
            )
            Text(
                stringResource(R.string.volna4_inspection_photos),
                style = InUCarType.stamp,
                color = InUCarPalette.secondaryText,
                modifier = androidx.compose.ui.Modifier.semantics { heading() },
            )
            // An editable workspace always gets the grid so photos can be added. A read-only
            // workspace gets it only when photos already exist; otherwise it falls to the empty
            // state below.
            if (workspace.editable || mark.photos.isNotEmpty()) {
                // The arguments are positional. The two lambdas store the photo title and comment
                // in the caller's holders. The capture action shares pendingUri, launcher,
                // pickerFailed and saving with the wiring code, while gallery picking uses the
                // separate pickLauncher.
                StudioDamagePhotoGrid(
                    workspace,
                    mark.photos,
                    enabled,
                    canDeletePhotos,
                    canReorderPhotos,
                    { photoTitle.value = it },
                    { photoComment.value = it },
                    wiringScope.createCaptureAction(
                        context = context,
                        scope = scope,
                        workspace = workspace,
                        pendingUri = pendingUri,
                        launcher = launcher,
                        pickerFailed = pickerFailed,
                        saving = saving,
                    ),
                    {
                        // launch() can throw on some devices; report the failure
                        // instead of crashing the screen.
                        try {
                            // ImageOnly limits the system picker to images.
                            pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        } catch (e: Exception) {
                            // The exception is not rethrown or logged here. The caller only learns
                            // about it through the pickerFailed flag.
                            pickerFailed.value = true
                        }
                    },
                )
            } else {
                InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_car_no_photo))
            }
            // Each button gets weight(1f), so when editable the two buttons split the row equally;
            // otherwise Done takes the full width.
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.Top) {
                if (workspace.editable) {
                    InUCarButton(
                        stringResource(R.string.sw_act_delete),
                        // Only raises the delete request flag.
                        onClick = { markDeleted.value = true },
                        enabled = enabled,
                        style = InUCarButtonStyle.Secondary,
                        modifier = androidx.compose.ui.Modifier.weight(1f),
                    )
                }
                // Done ignores the enabled parameter and depends only on loading and saving.value,
                // so it stays disabled while a save is running and cannot be submitted twice.
                InUCarButton(
                    stringResource(R.string.sw_done),
                    onClick = mark.createDoneAction(
                        workspace = workspace,
                        feedback = feedback,
                        saving = saving,
                        noteState = noteState,
                        onDone = onDone,
                        doneFlag = doneFlag,
                        inspectionId = inspectionId,
                        pickerFailed = pickerFailed,
                    ),
                    enabled = !loading && !saving.value,
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                )
            }
    }
}

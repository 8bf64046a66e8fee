/*
 * Handles the damage-mark dialog's actions (changing a mark's type, deleting a mark, deleting one
 * of its photos) and lays out that mark's photos in a grid. Each action first clears caller-owned
 * MutableState flags so the menu or dialog closes, then passes workspace.editInspection a
 * transform that returns an edited copy of the inspection, along with an error string resource.
 * Haptic feedback fires either right away or only through onSuccess. StudioDamagePhotoGrid sizes
 * the grid's cells from the available width and hands the drawing of its items to
 * studioDamagePhotoGridItems.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

private fun studioDamageDialogMarkTypeChange(
    locked: Boolean,
    workspace: StudioWorkspaceState,
    haptics: HapticFeedback,
    inspectionId: String,
    menuFlag: MutableState<Boolean>,
    mark: StudioDamageMark,
    type: StudioDamageType,
) {
    // The change is ignored while locked or while the workspace is busy, so the menu stays open
    // and no tick is played.
    if (locked || workspace.busy) return

    // The menu closes and the tick plays before the edit is submitted, so both happen even if the
    // save fails later.
    studioDamageDialogSetFlag9(menuFlag, false)
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)

    workspace.editInspection(
        inspectionId = inspectionId,
        errorRes = R.string.volna4_inspection_save_error,
        transform = { inspection ->
            inspection.withMarkType(
                markId = mark.id,
                newType = type,
            )
        },
    )
}

private fun studioDamageDialogDeleteMark(
    workspace: StudioWorkspaceState,
    inspectionId: String,
    confirmFlag: MutableState<Boolean>,
    menuFlag: MutableState<Boolean>,
    mark: StudioDamageMark,
    haptics: HapticFeedback,
    onDelete: () -> Unit,
) {
    // Both the confirmation flag and the menu flag are cleared before the edit, so the dialogs
    // close whatever the outcome.
    studioDamageDialogSetFlag18(confirmFlag, false)
    studioDamageDialogSetFlag9(menuFlag, false)

    // The confirm haptic and onDelete run only from onSuccess, after editInspection reports that
    // the removal worked.
    workspace.editInspection(
        inspectionId = inspectionId,
        errorRes = R.string.sw_act_delete_mark_error,
        transform = { inspection ->
            inspection.withoutMark(mark.id)
        },
        onSuccess = {
            haptics.performHapticFeedback(HapticFeedbackType.Confirm)

            onDelete()
        },
    )
}

private fun studioDamageDialogDeletePhoto(
    workspace: StudioWorkspaceState,
    inspectionId: String,
    selectedPhoto: MutableState<String?>,
    menuFlag: MutableState<Boolean>,
    mark: StudioDamageMark,
    photo: StudioMarkPhoto,
    haptics: HapticFeedback,
) {
    // The selected photo is reset to null before removal, so nothing keeps pointing at the photo
    // being deleted.
    studioDamageDialogSetText15(selectedPhoto, null)
    studioDamageDialogSetFlag9(menuFlag, false)

    workspace.editInspection(
        inspectionId = inspectionId,
        errorRes = R.string.sw_act_photo_delete_error,
        transform = { inspection ->
            inspection.withoutPhoto(
                markId = mark.id,
                photoId = photo.id,
            )
        },
        onSuccess = {
            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
        },
    )
}

@Composable
private fun StudioDamagePhotoGrid(
    state: StudioWorkspaceState,
    photos: List<StudioMarkPhoto>,
    enabled: Boolean,
    canAdd: Boolean,
    hasCamera: Boolean,
    onPreview: (String) -> Unit,
    onRemove: (String) -> Unit,
    openCamera: () -> Unit,
    openPicker: () -> Unit,
) {
    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        val density = LocalDensity.current
        // Two columns for large font scales or narrow widths, otherwise three.
        val columns = if (
            density.fontScale >= 1.35f ||
            maxWidth < InUCarLayout.entryMinimumWidth
        ) 2 else 3
        val spacing = InUCarSpacing.m
        // Each cell gets an equal share of the width left after the gaps; for example, a 360dp
        // width, 3 columns and a 12dp spacing give (360 − 24) / 3 = 112dp.
        val itemWidth = (maxWidth - spacing * (columns - 1)) / columns
        // Setting maxItemsInEachRow to columns keeps each row to that many cells, so cells and
        // gaps together fill the width exactly.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalArrangement = Arrangement.spacedBy(spacing),
            maxItemsInEachRow = columns,
        ) {
            // The FlowRow scope is passed as this, so the helper can emit the cells inside this
            // row layout.
            studioDamagePhotoGridItems(
                photos, state, hasCamera, openCamera, itemWidth, canAdd, openPicker,
                onPreview, onRemove, enabled, this
            )
        }
    }
}

package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
fun StudioInspectionScreen(
    state: StudioWorkspaceState,
    order: StudioOrder,
    onIntake: () -> Unit,
    onCompany: () -> Unit
) {
    val book = state.book ?: return
    // With no saved inspection, a blank one for this order still renders.
    val inspection = book.inspection(order.id) ?: StudioInspection.blank(order.id)
    // A null current counts as readable; an unreadable inspection blocks all editing.
    val recoveryRequired = state.current?.hasUnreadableInspection(inspection.id) == true
    val editable = state.editable && !state.busy && !recoveryRequired
    val confirmDeleteState = rememberSaveable { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val selectedMarkState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedMarkId by selectedMarkState
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    StudioOrderPage {
        StudioInspectionBody(
            context,
            order,
            book,
            recoveryRequired,
            inspection,
            onIntake,
            onCompany,
            state,
            confirmDeleteState,
            editable,
            haptics,
            selectedMarkState
        )
    }
    // Selection is stored as an id, not an index, so if the mark disappears after an edit,
    // indexOfFirst gives -1 and the dialog simply closes.
    val markIndex = inspection.marks.indexOfFirst { it.id == selectedMarkId }
    if (markIndex >= 0) {
        val mark = inspection.marks[markIndex]
        // Keyed by order and mark so dialog state resets when another mark is opened.
        key(order.id, mark.id) {
            // The dialog gets a 1-based number, so the third mark shows as 3.
            StudioDamageDialog(state, order.id, mark, markIndex + 1) { selectedMarkId = null }
        }
    }
    if (confirmDelete) {
        AlertDialog(onDismissRequest = { confirmDelete = false }, confirmButton = {
            InUCarButton(
                stringResource(R.string.sw_act_delete),
                onClick = { deleteInspection(state, order, confirmDeleteState) },
                enabled = editable,
                style = InUCarButtonStyle.Text
            )
        }, dismissButton = {
            InUCarButton(
                stringResource(R.string.sw_cancel),
                onClick = { confirmDelete = false },
                style = InUCarButtonStyle.Text
            )
        }, title = { Text(pluralStringResource(R.plurals.sw_act_delete_marks, inspection.marks.size, inspection.marks.size)) }, text = { Text(stringResource(R.string.sw_inspection_delete_message)) })
    }
}

internal fun openMark(haptics: HapticFeedback, key: MutableState<String?>, id: String) {
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    key.value = id
}

// Adds a new mark at the given point and selects it once the edit is saved.
internal fun place(
    editable: Boolean,
    inspection: StudioInspection,
    state: StudioWorkspaceState,
    order: StudioOrder,
    haptics: HapticFeedback,
    key: MutableState<String?>,
    x: Double,
    y: Double
) {
    // Nothing is placed on a perfect inspection.
    if (editable && !inspection.isPerfect) {
        // The id is made before the edit so that onSaved selects the same mark, and the dialog
        // opens only once the mark is saved.
        val markId = studioID()
        state.editInspection(order.id, mutation = { it.withMark(markId, x, y) }, onSaved = { openMark(haptics, key, markId) })
    }
}

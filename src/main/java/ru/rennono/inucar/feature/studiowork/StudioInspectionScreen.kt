/*
 * Builds the inspection act screen for one studio order and the bottom sheet that edits a single
 * damage mark. StudioInspectionScreen reads the book from the workspace state and falls back to a
 * blank inspection. It hosts the body, the mark sheet and the delete confirmation. The open mark
 * id and the confirmation flags are MutableStates passed down, so the body, the tap actions and
 * the mark rows open dialogs by writing them. Changes to the act go through state.editInspection
 * with a transform of the current inspection, and new photos go through addInspectionPhoto. Where
 * a dialog must close or a new mark must open after a save, that happens in editInspection's done
 * callback. The sheet stages camera and picker photos in coroutines, and its reading and
 * camera-request flags block closing until they clear.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Switch
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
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
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.reflect.KFunction2
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.feature.dossier.rememberVehicleCheckOffline
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.wiring.WiringScope
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SheetValue
import androidx.core.content.FileProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.produceState
import kotlinx.coroutines.flow.catch
import coil3.compose.AsyncImage
import kotlin.reflect.KFunction

/**
 * Owns the two saveable states it shares with the body, the delete confirmation flag and the
 * selected mark id. It emits the mark sheet and the delete dialog after the page, and both read
 * those states.
 */
@Composable
fun StudioInspectionScreen(
    state: StudioWorkspaceState,
    order: StudioOrder,
    onIntake: () -> Unit,
    onCompany: () -> Unit
) {
    // Nothing is composed while the workspace has no book, so the saveable states below are
    // created only once a book exists.
    val book = state.book ?: return
    // An order with no saved act gets a blank inspection, so the body always has marks and a
    // perfect flag to show. book.inspection stays null for such an order, and that null is what
    // hides the delete button in the body.
    val inspection = book.inspection(order.id) ?: StudioInspection.blank(order.id)
    // The comparison with true turns a null current folder into false. Recovery is required only
    // when a folder exists and reports this inspection id as unreadable.
    val recoveryRequired = state.current?.hasUnreadableInspection(inspection.id) == true
    // All three conditions must hold. For example, with state.editable true but busy true,
    // editable is false, so the switch, mark placing and delete stay disabled until the workspace
    // is idle again.
    val editable = state.editable && !state.busy && !recoveryRequired
    // The MutableState objects themselves are kept and handed to the body, so a child can raise
    // the confirmation or select a mark without a callback. Being saveable, an open dialog
    // survives activity recreation.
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
    // The stored id is matched against the current marks on every composition. If the mark has
    // been removed, indexOfFirst returns -1 and no sheet shows, although the id itself is not
    // cleared here.
    val markIndex = inspection.marks.indexOfFirst { it.id == selectedMarkId }
    if (markIndex >= 0) {
        val mark = inspection.marks[markIndex]
        // Keying by order id and mark id discards the sheet's remembered draft, capture path and
        // preview when another mark is opened. The number passed is the 1-based list position, so
        // the third mark opens as number 3, matching the row numbers in marksSection.
        key(order.id, mark.id) {
            StudioDamageDialog(state, order.id, mark, markIndex + 1) { selectedMarkId = null }
        }
    }
    // The mark count is passed twice: once to pick the plural form of the title and once as its
    // format argument. Confirm stays disabled while the act is not editable, but cancel and
    // outside taps can always close the dialog.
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

// The act of one order: the perfect switch, the car scheme that places and opens marks, the
// marks, intake and the PDF of the act.
@Composable
private fun ColumnScope.StudioInspectionBody(
    context: Context,
    order: StudioOrder,
    book: StudioBook,
    recoveryRequired: Boolean,
    inspection: StudioInspection,
    onIntake: () -> Unit,
    onCompany: () -> Unit,
    state: StudioWorkspaceState,
    confirmDeleteState: MutableState<Boolean>,
    editable: Boolean,
    haptics: HapticFeedback,
    selectedMarkState: MutableState<String?>,
) {
    // The perfect confirmation lives here, unlike the delete confirmation, because both its switch
    // and its dialog are in the body.
    val confirmPerfectState = rememberSaveable { mutableStateOf(false) }
    // A blank car summary becomes null and is dropped by listOfNotNull together with a null order
    // number. The separator therefore appears only when both parts exist.
    Text(
        listOfNotNull(context.orderNumber(order), book.car(order.carID)?.summary?.ifBlank { null }).joinToString(" · "),
        style = InUCarType.title,
    )
    // This only warns. editable was already forced false for an unreadable act, so every control
    // below is disabled.
    if (recoveryRequired) InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_act_unreadable))
    StudioCard {
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                StudioHeading(R.string.sw_act_perfect)
                Text(stringResource(R.string.sw_act_no_marks_needed), style = InUCarType.support, color = InUCarPalette.secondaryText)
            }
            val label = stringResource(R.string.sw_act_perfect)
            // The switch shows inspection.isPerfect and never flips on its own. onPerfectChanged
            // either saves the new value or only opens the confirmation, in which case the switch
            // stays off until the edit is saved.
            Switch(
                checked = inspection.isPerfect,
                onCheckedChange = { onPerfectChanged(inspection, state, order, confirmPerfectState, it) },
                modifier = Modifier.semantics { contentDescription = label },
                enabled = editable,
            )
        }
    }
    StudioCard {
        // Labels and ink are resolved in composition because StudioCarScheme.draw runs inside
        // DrawScope, where stringResource cannot be called. The colour is converted to an ARGB int
        // for the native canvas.
        val labels = StudioCarScheme.titles.map { stringResource(it) }
        val ink = InUCarPalette.secondaryText.toArgb()
        val schemeTitle = stringResource(R.string.sw_act_scheme)
        val placeTitle = stringResource(R.string.sw_act_place_access)
        // Marks are placed only while the act can be edited and the car is not marked perfect.
        val placing = editable && !inspection.isPerfect
        // The handler reads the latest actions and marks through these states, so a running
        // gesture is not rebuilt for each change.
        val placeLatest = rememberUpdatedState(StudioPlaceMarkAction(editable, inspection, state, order, haptics, selectedMarkState)::invoke)
        // Opening an existing mark needs only the haptics and the selected-id state, not the act
        // itself.
        val openLatest = rememberUpdatedState(StudioOpenMarkAction(haptics, selectedMarkState)::invoke)
        val marksLatest = rememberUpdatedState(inspection.marks)
        // rememberUpdatedState returns the same State objects on every composition, so this
        // handler is built once and pointerInput(Unit) is not restarted. At tap time it reads
        // their current values, which are the latest marks and actions.
        val tapHandler = remember(marksLatest, openLatest, placeLatest) { StudioDamageTapHandler(marksLatest, openLatest, placeLatest) }
        // Height follows width through the scheme's aspect ratio. A perfect act is drawn at 35%
        // opacity, and because the pointer modifier is added or removed with placing, gesture
        // handling starts fresh whenever placing turns on.
        Canvas(
            Modifier
                .fillMaxWidth()
                .aspectRatio(StudioCarScheme.Width / StudioCarScheme.Height)
                .alpha(if (inspection.isPerfect) 0.35f else 1f)
                .then(if (placing) Modifier.pointerInput(Unit, tapHandler) else Modifier)
                .semantics { schemeSemantics(schemeTitle, placing, placeTitle, placeLatest) },
        ) { drawScheme(ink, labels, inspection) }
        Text(stringResource(if (inspection.isPerfect) R.string.sw_act_no_damage else R.string.sw_act_place_hint))
    }
    // The marks card appears only when the act has at least one mark.
    if (inspection.marks.isNotEmpty()) StudioCard { marksSection(inspection, state, haptics, selectedMarkState) }
    InUCarButton(stringResource(R.string.sw_act_intake), onIntake)
    // A blank company name replaces the PDF action with a prompt to fill in the company.
    if (book.company.name.isBlank()) {
        Text(stringResource(R.string.sw_act_company_required))
        InUCarButton(stringResource(R.string.sw_company), onCompany, style = InUCarButtonStyle.Text)
    } else {
        // Export is gated only on busy, not on editable, so the PDF of a locked or unreadable act
        // can still be opened.
        InUCarButton(
            stringResource(R.string.sw_act_pdf),
            { state.openInspectionPdf(order) },
            style = InUCarButtonStyle.Secondary,
            enabled = !state.busy,
        )
    }
    // Only a saved act can be deleted.
    if (book.inspection(order.id) != null) {
        // This only raises the hoisted flag. The confirmation dialog that reads it is composed by
        // StudioInspectionScreen.
        InUCarButton(
            stringResource(R.string.sw_act_delete),
            { confirmDeleteState.value = true },
            style = InUCarButtonStyle.Danger,
            enabled = editable,
        )
    }
    // Dismissing leaves the marks and the perfect flag unchanged. Confirming runs confirmPerfect,
    // which saves perfect = true and hides the dialog only in the done callback.
    if (confirmPerfectState.value) {
        AlertDialog(
            onDismissRequest = { confirmPerfectState.value = false },
            confirmButton = {
                InUCarButton(
                    stringResource(R.string.sw_done),
                    { confirmPerfect(state, order, confirmPerfectState) },
                    style = InUCarButtonStyle.Text,
                    enabled = editable,
                )
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.sw_cancel), { confirmPerfectState.value = false }, style = InUCarButtonStyle.Text)
            },
            title = { Text(stringResource(R.string.sw_act_perfect)) },
            text = { Text(stringResource(R.string.sw_act_perfect_clears)) },
        )
    }
}

// Empties the act (marks, photos, intake); the confirmation closes once that is saved.
private fun deleteInspection(state: StudioWorkspaceState, order: StudioOrder, confirm: MutableState<Boolean>) {
    // The act is not removed from the book but replaced with a blank inspection that keeps the
    // same order id.
    state.editInspection(order.id, transform = { StudioInspection.blank(order.id) }) { confirm.value = false }
}

/**
 * Shared by taps on existing marks, by mark rows and by place's done callback. Setting the id is
 * what makes StudioInspectionScreen show the sheet for that mark.
 */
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
    // This repeats the placing condition, so a call through an action built for a locked or
    // perfect act does nothing.
    if (editable && !inspection.isPerfect) {
        // The id is created before the edit, so the transform inserts a mark with exactly the id
        // that the done callback then opens.
        val markId = studioID()
        state.editInspection(order.id, transform = { it.withMark(markId, x, y) }, done = { openMark(haptics, key, markId) })
    }
}

// Turning "perfect" on while marks exist asks for confirmation first.
private fun onPerfectChanged(
    inspection: StudioInspection,
    state: StudioWorkspaceState,
    order: StudioOrder,
    confirmVisible: MutableState<Boolean>,
    perfect: Boolean
) {
    // For example, turning perfect on with three marks only shows the confirmation. Turning it on
    // with no marks, or turning it off, saves straight away with no done callback.
    if (perfect && inspection.marks.isNotEmpty()) {
        confirmVisible.value = true
    } else {
        state.editInspection(order.id, transform = { it.withPerfect(perfect) })
    }
}

// Accessibility for the car scheme: a description and, when enabled, a click that places a mark in the middle.
private fun SemanticsPropertyReceiver.schemeSemantics(
    description: String,
    clickable: Boolean,
    clickLabel: String,
    onTap: State<KFunction2<Double, Double, Unit>>
) {
    // The description is always set. The click action exists only while marks can be placed, so
    // screen readers offer no action on a locked scheme.
    contentDescription = description
    if (clickable) {
        onClick(label = clickLabel) {
            // The fixed coordinates 0.5 and 0.4 go to whichever place action is current when the
            // click happens. Returning true reports the accessibility click as handled.
            onTap.value(0.5, 0.4)
            true
        }
    }
}

/**
 * The parameter view receives the ARGB ink colour and layers receive the resolved scheme labels.
 * The pixel size of the draw area is passed with the native canvas, so StudioCarScheme does its
 * own scaling.
 */
private fun DrawScope.drawScheme(view: Int, layers: List<String>, inspection: StudioInspection) {
    StudioCarScheme.draw(
        drawContext.canvas.nativeCanvas,
        size.width,
        size.height,
        view,
        layers,
        inspection.marks
    )
}

@Composable
private fun ColumnScope.marksSection(
    inspection: StudioInspection,
    state: StudioWorkspaceState,
    feedback: HapticFeedback,
    pendingId: MutableState<String?>
) {
    // The heading formats the mark count into its string.
    Text(stringResource(R.string.sw_act_marks_title, inspection.marks.size), style = InUCarType.heading)
    inspection.marks.forEachIndexed { i, mark ->
        key(mark.id) {
            // key(mark.id) ties each row's remembered lambda to its mark, so removing or
            // reordering marks does not hand one row another mark's open action. The number i + 1
            // matches the number used for the sheet title.
            val onOpenMark = remember(feedback, pendingId, mark) {
                { openMark(feedback, pendingId, mark.id) }
            }
            StudioInspectionMarkRow(state = state, mark = mark, number = i + 1, onOpen = onOpenMark)
        }
    }
}

// Confirmed: clear the marks by marking the inspection perfect, then hide the dialog.
private fun confirmPerfect(
    state: StudioWorkspaceState,
    order: StudioOrder,
    confirmVisible: MutableState<Boolean>
) {
    // The dialog stays visible until the save reports done.
    state.editInspection(order.id, transform = { it.withPerfect(true) }) {
        confirmVisible.value = false
    }
}

@Composable
private fun StudioInspectionMarkRow(
    state: StudioWorkspaceState,
    mark: StudioDamageMark,
    number: Int,
    onOpen: () -> Unit
) {
    // mark.label() yields a string resource id for the mark's damage type.
    val type = stringResource(mark.label())
    // This single description carries both the number and the type. The badge, type text and
    // thumbnail are hidden from accessibility, so a screen reader reads one line per row.
    val description = stringResource(R.string.sw_act_mark_with_type, number, type)
    // Clipping before clickable keeps the press ripple inside the rounded shape. sizeIn keeps the
    // whole row at least minimumTarget high even when there is no note.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(InUCarRadius.control))
            .clickable(onClick = onOpen, role = Role.Button)
            .sizeIn(minHeight = InUCarLayout.minimumTarget)
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs)
            .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StudioMarkBadge(number)
        Column(Modifier.weight(1f)) {
            Text(
                type,
                style = InUCarType.heading,
                modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() }
            )
            // An empty note adds no line at all, and a long note is cut after two lines with an
            // ellipsis.
            if (mark.note.isNotEmpty()) Text(
                mark.note,
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Only the first photo is shown as a thumbnail. The others are visible only in the mark
        // sheet.
        val photo = mark.photos.firstOrNull()
        // The thumbnail is dropped at large font scales to leave room for the text.
        if (photo != null && LocalDensity.current.fontScale < InUCarLayout.verticalFontScale) StudioCarPhoto(
            state.studioAttachment(photo.fileName),
            Modifier.size(52.dp, 40.dp).clearAndSetSemantics { hideFromAccessibility() },
            ContentScale.Crop
        )
    }
}

// Round badge that displays a mark's number; hidden from accessibility services.
@Composable
private fun StudioMarkBadge(number: Int) {
    // The minimum is 36 by 36 with horizontal padding. A one-digit number stays in a circle, while
    // a longer number widens the box and CircleShape then draws a pill.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 36.dp, minHeight = 36.dp)
            .background(
                color = MaterialTheme.colorScheme.error,
                shape = CircleShape,
            )
            .padding(horizontal = InUCarSpacing.s)
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = number.toString(),
            color = MaterialTheme.colorScheme.onError,
            style = InUCarType.dataMedium,
        )
    }
}

/**
 * Edits one mark in a modal bottom sheet. The note draft, pending capture path, read error,
 * preview id, removal id and discard flag are saveable, so they survive activity recreation while
 * the camera runs. reading and requestingCamera are plain remembered values and start false after
 * recreation.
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
    // Checked once per context. On a device without any camera the camera button stays disabled.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    val draft = rememberSaveable { mutableStateOf<String?>(null) }
    val capturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val readError = rememberSaveable { mutableStateOf(false) }
    val preview = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmRemovalId = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmDiscard = rememberSaveable { mutableStateOf(false) }
    val reading = remember { mutableStateOf(false) }
    val requestingCamera = remember { mutableStateOf(false) }
    // busy includes a local photo read, so the sheet's controls lock while a staged photo is being
    // prepared, not only while the workspace saves.
    val busy = state.busy || reading.value
    val editable = state.editable && !busy
    // For example, with 5 photos and nothing pending canAdd is true. With 6 photos, or while a
    // camera request is open, both add buttons are disabled.
    val canAdd = editable && mark.photos.size < 6 && !requestingCamera.value
    // The close lambda is rebuilt on each composition with the current mark and states. The sheet
    // state keeps the confirmValueChange lambda it was created with, so it reaches the newest
    // close action through rememberUpdatedState.
    val requestClose = {
        studioDamageCommitAndClose(state, mark, onClose, orderId, reading, requestingCamera, draft, readError, haptic)
    }
    val currentRequestClose = rememberUpdatedState(requestClose)
    val filledSheetState = rememberModalBottomSheetState(
        confirmValueChange = { value -> studioDamageSheetConfirm(scope, currentRequestClose, value) }
    )
    // The pending path is read and cleared before anything else, so a later result cannot reuse
    // it, and the camera request ends here. A saved picture is staged. If staging throws before
    // its coroutine starts, for example while building the URI, the file is deleted and the read
    // error is raised. A cancelled capture only deletes the file.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = capturePath.value
            ?.let(::File)
        capturePath.value = null
        requestingCamera.value = false
        if (file != null) {
            if (saved) {
                try {
                    // The captured file is passed as capture, so the staging coroutine deletes it
                    // in its finally block whether or not the copy succeeds.
                    studioDamageStage(state, scope, reading, readError, context, orderId, mark, studioDamageCaptureUri(context, file), file)
                } catch (e: Exception) {
                    file.delete()
                    readError.value = true
                }
            } else {
                file.delete()
            }
        }
    }
    // A null uri means the picker was closed without a choice, and nothing changes.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            studioDamageStage(state, scope, reading, readError, context, orderId, mark, uri)
        }
    }

    // The preview photo is looked up by id on each call and becomes null once that photo leaves
    // the mark, which closes the preview.
    fun selectedPhoto() = mark.photos.firstOrNull { it.id == preview.value }
    // Photo-add failures get the inspection wording; a local read error shows only when no notice applies.
    val serverMessage = when (val text = state.notice) {
        R.string.sw_act_photo_add_error -> R.string.volna4_inspection_photo_add_error
        R.string.volna4_inspection_save_error,
        R.string.sw_act_delete_mark_error,
        R.string.sw_act_photo_delete_error -> text
        else -> null
    } ?: if (readError.value) R.string.sw_act_photo_read_error else null

    // Back presses and outside taps also go through requestClose, which returns without closing
    // while a save, photo read or camera request is running, so the sheet stays open.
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
            // For example, a 600dp wide sheet uses the narrow layout, with chips and photo tiles
            // in horizontally scrolling rows. From 720dp, the chips fill the width and the photos
            // are listed as rows.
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
    // The preview is keyed by photo id, so switching to another photo restarts its file loading.
    // Closing it only clears the preview id.
    selectedPhoto()?.let { selected ->
        key(selected.id) {
            val closePreview = remember(preview) { { preview.value = null } }
            StudioDamagePhotoPreview(
                state,
                selected.fileName,
                offline,
                closePreview
            )
        }
    }
    // The confirmation shows only while the selected id matches a photo still on the mark.
    mark.photos.firstOrNull { it.id == confirmRemovalId.value }?.let { photo ->
        StudioDamageDeleteConfirmation(stringResource(R.string.sw_act_photo_delete_title), editable, { confirmRemovalId.value = null }) {
            confirmRemovalId.value = null
            // The removal id is cleared before the edit is sent, so the confirmation closes at
            // once instead of waiting for the save. A failure is reported through the photo-delete
            // notice.
            state.editInspection(orderId, R.string.sw_act_photo_delete_error, { it.withoutPhoto(mark.id, photo.id) })
        }
    }
}

/**
 * Lays out the sheet: a fixed header with the title, photo count and save or close, an optional
 * error line, and a scrolling body with the scheme, damage types and photos.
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
    frame: WiringScope?,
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
            // The photo count is formatted into this line, so it updates as photos are added or
            // removed.
            Text(
                text = stringResource(R.string.sw_damage_photo_limit, mark.photos.size),
                style = MaterialTheme.typography.bodySmall,
                color = InUCarPalette.secondaryText
            )
        }
        // When editable, Save commits the draft and closes as Back does. When not editable there is
        // nothing to commit: transient draft, discard and preview state is cleared and the sheet
        // closes directly.
        TextButton(
            onClick = {
                if (!editable) {
                    draft.value = null
                    confirmDiscard.value = false
                    preview.value = null
                    onClose()
                } else {
                    StudioDamageCommitAction(state, mark, onClose, orderId, reading, requestingCamera, draft, readError, haptic)()
                }
            }
        ) {
            Text(stringResource(if (editable) R.string.sw_save else R.string.close))
        }
    }
    // The polite live region makes screen readers announce the message when it appears, without
    // interrupting speech.
    if (serverMessage != null) {
        Text(
            stringResource(serverMessage),
            color = InUCarPalette.danger,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
    }
    // weight(1f) gives the scrolling body whatever height the header and message leave, so those
    // two stay fixed while the body scrolls.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
    ) {
        // width(520.dp) comes first, so fillMaxWidth fills at most 520dp, or less on a narrower
        // sheet. At 520dp the 1.8 aspect ratio gives a height of about 289dp.
        StudioDamagePicture(state, orderId, Modifier.width(520.dp).fillMaxWidth().aspectRatio(1.8f))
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
                StudioDamageTypeChips(state, orderId, mark, haptic, Modifier.fillMaxWidth())
            } else {
                StudioDamageTypeChips(
                    state, orderId, mark, haptic,
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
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
                // Clearing the error and raising requestingCamera disables both add buttons and
                // blocks closing. The coroutine then suspends until the next frame, so the launch
                // comes after the frame in which the flag was set. On any failure the path is
                // cleared, the error is shown and the flag is dropped. On success the flag stays
                // raised until the TakePicture callback.
                OutlinedButton(
                    onClick = {
                        readError.value = false
                        requestingCamera.value = true
                        scope.launch {
                            withFrameNanos {}
                            try {
                                val created = studioCarCaptureFile(context)
                                capturePath.value = created.absolutePath
                                takePhoto.launch(studioDamageCaptureUri(context, created))
                            } catch (e: Exception) {
                                capturePath.value = null
                                readError.value = true
                                requestingCamera.value = false
                            }
                        }
                    },
                    enabled = canAdd && hasCamera
                ) { Text(stringResource(R.string.sw_damage_camera)) }
                // The picker asks for images only. Unlike the camera button, it does not depend on
                // hasCamera.
                OutlinedButton(
                    onClick = {
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = canAdd
                ) { Text(stringResource(R.string.volna4_inspection_photo_gallery)) }
            }
        }
        if (readError.value && serverMessage == null) {
            Text(
                stringResource(R.string.sw_act_photo_read_error),
                color = InUCarPalette.danger,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
        }
        // With no photos, an empty state replaces the list.
        if (mark.photos.isEmpty()) {
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_car_no_photo), Modifier.fillMaxWidth())
        } else {
            if (wideLayout) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    mark.photos.forEach { photo ->
                        key(photo.id) {
                            // The remove action only stores the photo id. The confirmation in
                            // StudioDamageDialog then shows, and nothing is deleted until it is
                            // confirmed.
                            val removeConfirmation = remember(confirmRemovalId) { { confirmRemovalId.value = photo.id } }
                            val photoEnabled = remember(editable, busy) { editable && !busy }
                            PhotoRow(
                                state = state,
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
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    mark.photos.forEach { photo ->
                        key(photo.id) {
                            val removeConfirmation = remember(confirmRemovalId) { { confirmRemovalId.value = photo.id } }
                            val photoEnabled = remember(editable, busy) { editable && !busy }
                            PhotoChip(
                                state = state,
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

// Saves an edited note before closing; closing is ignored while the workspace is busy,
// a photo is being read or the camera permission is pending.
// The scheme of the act with its marks, fitted into the given box.
@Composable
private fun StudioDamagePicture(state: StudioWorkspaceState, orderId: String, modifier: Modifier) {
    // Marks are read from the saved act in the book, not from the open mark, so every mark of the
    // order is drawn and the picture follows saved changes. With no book or no act it draws the
    // scheme without marks.
    val labels = StudioCarScheme.titles.map { stringResource(it) }
    val ink = InUCarPalette.secondaryText.toArgb()
    val marks = state.book?.inspection(orderId)?.marks.orEmpty()
    Box(modifier.clearAndSetSemantics { hideFromAccessibility() }, contentAlignment = Alignment.Center) {
        // The canvas fills the box height and takes its width from the scheme ratio, and the box
        // centres it. The whole picture is hidden from accessibility.
        Canvas(Modifier.fillMaxHeight().aspectRatio(StudioCarScheme.Width / StudioCarScheme.Height)) {
            StudioCarScheme.draw(drawContext.canvas.nativeCanvas, size.width, size.height, ink, labels, marks)
        }
    }
}

// The damage types as chips; picking another type saves it on the mark.
@Composable
private fun StudioDamageTypeChips(
    state: StudioWorkspaceState,
    orderId: String,
    mark: StudioDamageMark,
    haptic: HapticFeedback,
    modifier: Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // Tapping the chip that is already selected does nothing, so no redundant save is sent.
        // Chips are enabled from the workspace flags alone, so they do not lock while a photo is
        // being read.
        StudioDamageType.entries.forEach { type ->
            val selected = mark.type == type
            FilterChip(
                selected = selected,
                onClick = {
                    if (!selected) {
                        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        state.editInspection(orderId, R.string.volna4_inspection_save_error, { it.withMarkType(mark.id, type) })
                    }
                },
                label = { Text(stringResource(type.label())) },
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
                enabled = state.editable && !state.busy,
            )
        }
    }
}

// A photo of the mark as a row: the thumbnail opens it, the button removes it.
@Composable
private fun PhotoRow(state: StudioWorkspaceState, photo: StudioMarkPhoto, onShow: () -> Unit, onRemove: () -> Unit, enabled: Boolean) {
    // This is the wide-layout form. The delete button follows enabled, while the thumbnail stays
    // clickable so the photo can always be previewed.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StudioDamagePhotoThumbnail(state, photo, onShow, Modifier.size(96.dp, 72.dp))
        Text(stringResource(R.string.sw_act_photo_description), Modifier.weight(1f), style = InUCarType.support)
        InUCarButton(stringResource(R.string.sw_act_photo_delete), onRemove, style = InUCarButtonStyle.Text, enabled = enabled)
    }
}

// A photo of the mark as a tile with a remove mark in its corner.
@Composable
private fun PhotoChip(state: StudioWorkspaceState, photo: StudioMarkPhoto, onShow: () -> Unit, onRemove: () -> Unit, enabled: Boolean) {
    // This is the narrow-layout form. The remove button has the minimum touch size and sits on top
    // of the 96 by 72 thumbnail, in its top-end corner.
    Box(Modifier.size(96.dp, 72.dp)) {
        StudioDamagePhotoThumbnail(state, photo, onShow, Modifier.matchParentSize())
        val remove = stringResource(R.string.sw_act_photo_delete)
        IconButton(
            onClick = onRemove,
            modifier = Modifier.align(Alignment.TopEnd).size(InUCarLayout.minimumTarget).semantics { contentDescription = remove },
            enabled = enabled,
        ) {
            // The glyph switches to the disabled colour together with the button.
            Text("\u00d7", color = if (enabled) InUCarPalette.primaryText else InUCarPalette.disabledText, style = InUCarType.heading)
        }
    }
}

/**
 * The surface carries the click and the description, and the image inside is hidden, so each
 * thumbnail is read as one button.
 */
@Composable
private fun StudioDamagePhotoThumbnail(state: StudioWorkspaceState, photo: StudioMarkPhoto, onShow: () -> Unit, modifier: Modifier) {
    val description = stringResource(R.string.sw_act_photo_description)
    Surface(
        onClick = onShow,
        modifier = modifier.semantics { contentDescription = description },
        shape = RoundedCornerShape(InUCarRadius.small),
        color = InUCarPalette.raised,
    ) {
        StudioCarPhoto(
            state.studioAttachment(photo.fileName),
            Modifier.fillMaxSize().clearAndSetSemantics { hideFromAccessibility() },
            ContentScale.Crop,
        )
    }
}

/**
 * Does nothing while the workspace is busy, a photo is being read or a camera request is open, so
 * every close route is ignored then. For example, a null draft or a draft equal to the saved note
 * closes at once. A changed draft on an editable act clears the read error, saves the note and
 * closes only when done. On a locked act, a changed draft is dropped and the sheet closes.
 */
internal fun studioDamageCommitAndClose(
    workspace: StudioWorkspaceState,
    mark: StudioDamageMark,
    onDone: () -> Unit,
    orderId: String,
    reading: MutableState<Boolean>,
    cameraRequested: MutableState<Boolean>,
    note: MutableState<String?>,
    readError: MutableState<Boolean>,
    feedback: HapticFeedback,
) {
    if (workspace.busy || reading.value || cameraRequested.value) return
    val editedNote = note.value
    if (workspace.editable && editedNote != null && editedNote != mark.note) {
        readError.value = false
        workspace.editInspection(
            orderId,
            ru.rennono.inucar.R.string.volna4_inspection_save_error,
            { refreshed -> refreshed.withMarkNote(mark.id, editedNote) },
            {
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                onDone()
            },
        )
    } else {
        onDone()
    }
}

// The sheet never hides itself on a swipe; the close request runs instead.
@OptIn(ExperimentalMaterial3Api::class)
private fun studioDamageSheetConfirm(
    scope: CoroutineScope,
    closeRequest: State<() -> Unit>,
    target: SheetValue,
): Boolean {
    // Returning false keeps the sheet from hiding. The close request is launched in a coroutine
    // instead of being called inside this state-change check, and every other target value is
    // allowed.
    if (target == SheetValue.Hidden) {
        scope.launch { closeRequest.value() }
        return false
    }
    return true
}

/**
 * Stages one picked or captured photo onto the mark. The read flag locks the sheet and blocks
 * closing until the coroutine ends.
 */
private fun studioDamageStage(
    workspace: StudioWorkspaceState,
    scope: CoroutineScope,
    reading: MutableState<Boolean>,
    readError: MutableState<Boolean>,
    context: Context,
    orderId: String,
    mark: StudioDamageMark,
    uri: Uri,
    capture: File? = null,
) {
    // The read error and the workspace notice are cleared first, so a message left from an earlier
    // attempt does not stay next to the new one.
    reading.value = true
    readError.value = false
    workspace.dismissNotice()
    scope.launch {
        try {
            val staged = studioStageCarPhoto(context, uri, 72)
            // busy and editable are checked again after staging, because they may have changed
            // while the file was prepared. If the photo can no longer be added, the staged file is
            // deleted and the read error shown.
            if (!workspace.busy && workspace.editable) {
                workspace.addInspectionPhoto(orderId, mark.id, staged)
            } else {
                staged.delete()
                readError.value = true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            readError.value = true
        } finally {
            // In every outcome the camera's temporary file is deleted and the read flag dropped.
            // For picker photos capture is null, so nothing is deleted.
            capture?.delete()
            reading.value = false
        }
    }
}

/**
 * The authority is the package name with a fixed suffix, and it must match a FileProvider declared
 * for the app. getUriForFile throws for files outside that provider's paths, and the callers catch
 * this.
 */
private fun studioDamageCaptureUri(context: Context, capture: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.studiofiles", capture)

// Without wiring the permission is treated as granted.
internal fun studioDamageOpenCamera(
    wiring: WiringScope?,
    cameraRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    workspace: StudioWorkspaceState,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCapturePath: MutableState<String?>,
    readError: MutableState<Boolean>,
) {
    // The request flag is raised before the permission prompt, so the add buttons lock and closing
    // is blocked while the prompt is open.
    cameraRequested.value = true
    // The flag is always cleared first. The camera then launches only if permission was granted,
    // the scope is still active and the workspace is neither busy nor locked.
    val onPermission: (Boolean) -> Unit = { granted ->
        cameraRequested.value = false
        if (granted && scope.isActive && !workspace.busy && workspace.editable) {
            try {
                val capture = studioCarCaptureFile(context)
                pendingCapturePath.value = capture.path
                cameraLauncher.launch(studioDamageCaptureUri(context, capture))
            } catch (e: Exception) {
                // The file named by the pending path is deleted, then the path is cleared and the
                // read error shown.
                pendingCapturePath.value?.let { File(it).delete() }
                pendingCapturePath.value = null
                readError.value = true
            }
        }
    }
    if (wiring == null) {
        onPermission(true)
        return
    }
    wiring.permissions.camera(onPermission)
}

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
    // The tiles wrap onto new lines as width runs out. Each is a square tileSize wide, keyed by
    // photo id.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        photos.forEach { photo ->
            key(photo.id) {
                Box(modifier = Modifier.width(tileSize).aspectRatio(1f)) {
                    val description = stringResource(R.string.sw_act_photo_description)
                    Surface(
                        onClick = { onShowPhoto(photo.id) },
                        modifier = Modifier.matchParentSize().semantics { contentDescription = description },
                        shape = RoundedCornerShape(InUCarRadius.small),
                        color = InUCarPalette.raised,
                    ) {
                        StudioCarPhoto(
                            state.studioAttachment(photo.fileName),
                            Modifier.fillMaxSize().clearAndSetSemantics { hideFromAccessibility() },
                            ContentScale.Crop,
                        )
                    }
                    // The delete control exists only when the workspace is editable, and
                    // deleteEnabled decides whether it reacts.
                    if (state.editable) {
                        val deleteDescription = stringResource(R.string.sw_act_photo_delete)
                        IconButton(
                            onClick = { onDeletePhoto(photo.id) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(InUCarLayout.minimumTarget)
                                .semantics { contentDescription = deleteDescription },
                            enabled = deleteEnabled,
                        ) {
                            // A 28dp scrim circle behind the glyph sits inside the larger touch
                            // target and is hidden from accessibility.
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .background(InUCarPalette.scrim, CircleShape)
                                    .clearAndSetSemantics { hideFromAccessibility() },
                                contentAlignment = Alignment.Center,
                            ) {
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
            // For example, with 5 photos both buttons appear, the take-photo button only when a
            // camera is available. At 6 photos neither appears.
            if (cameraAvailable) {
                InUCarButton(
                    stringResource(R.string.volna4_inspection_take_photo),
                    onTakePhoto,
                    Modifier.width(tileSize).heightIn(min = tileSize),
                    InUCarButtonStyle.Secondary,
                    enabled,
                )
            }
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

@Composable
private fun StudioDamageDeleteConfirmation(
    title: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Only confirm depends on enabled, so the dialog can always be cancelled. It has a title but
    // no body text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            StudioDangerButton(stringResource(R.string.sw_act_delete), onConfirm, enabled)
        },
        dismissButton = {
            InUCarButton(
                text = stringResource(R.string.sw_cancel),
                onClick = onDismiss,
                style = InUCarButtonStyle.Text,
            )
        },
        title = { Text(title, style = InUCarType.title, modifier = Modifier.semantics { heading() }) },
    )
}

@Composable
private fun StudioDamagePhotoPreview(state: StudioWorkspaceState, name: String, offline: Boolean, onDismiss: () -> Unit) {
    // The attachment name is looked up in the current folder's files map, and the result is also a
    // key of the loading below.
    val folder = state.current
    val repository = state.storage
    val fileName = folder?.files?.get(name)
    // Restarts loading whenever the storage, the attachment name or its stored file name changes.
    val fileState = produceState<Result<File?>?>(null, repository, name, fileName) {
        value = null
        state.storage.observeAttachment(folder, name)
            .catch { value = Result.failure(it) }
            .collect { value = Result.success(it) }
    }
    val file = fileState.value?.getOrNull()
    // The read state starts at Loading for each new file, and AsyncImage's callbacks move it on.
    val readState = remember(file) { mutableStateOf<InUCarStateKind?>(InUCarStateKind.Loading) }
    val error = stringResource(R.string.sw_act_photo_read_error)
    val loadingText = stringResource(R.string.loading)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            InUCarButton(stringResource(R.string.sw_done), onDismiss, style = InUCarButtonStyle.Text)
        },
        title = { Text(stringResource(R.string.sw_act_photo), style = InUCarType.title) },
        text = { StudioDamagePhotoPreviewContent(loadingText, file, readState, offline, error, fileState.value) },
    )
}

/**
 * Chooses what the preview shows. A null result shows loading. A file shows the image. A success
 * without a file shows the offline state when offline. Anything else shows the error text. canSync
 * receives the offline flag and syncHint receives the read error text.
 */
@Composable
private fun StudioDamagePhotoPreviewContent(
    loadingLabel: String,
    localPhoto: File?,
    photoPreviewErrorKind: MutableState<InUCarStateKind?>,
    canSync: Boolean,
    syncHint: String,
    preparedPhoto: Result<File?>?,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        if (preparedPhoto == null) {
            InUCarState(
                InUCarStateKind.Loading,
                loadingLabel,
            )
        } else if (localPhoto != null) {
            // The image is composed while the kind is Loading or null. Success clears the kind,
            // and an error sets Error, which removes the image and shows the error text. Because
            // that state is remembered per file, a failed image is not retried until the file
            // changes.
            photoPreviewErrorKind.value.let { previewErrorKind ->
                if (previewErrorKind != InUCarStateKind.Error) {
                    val photoDescription = stringResource(R.string.sw_act_photo_description)
                    AsyncImage(
                        model = localPhoto,
                        contentDescription = photoDescription,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp),
                        contentScale = ContentScale.Fit,
                        onSuccess = { photoPreviewErrorKind.value = null },
                        onError = { photoPreviewErrorKind.value = InUCarStateKind.Error },
                    )
                }
                // A Loading kind shows the loading label under the image until it loads. An Error
                // kind shows the read error text.
                photoPreviewErrorKind.value.takeIf { it != null }?.let { errorKind ->
                    InUCarState(
                        errorKind,
                        if (errorKind == InUCarStateKind.Loading) loadingLabel else syncHint,
                    )
                }
            }
        } else if (canSync && preparedPhoto.isSuccess) {
            // The photo exists only locally and has not been synced yet
            InUCarState(
                InUCarStateKind.Offline,
                stringResource(R.string.offline_local),
                message = syncHint,
            )
        } else {
            // This covers a failed flow, and a null file while online.
            InUCarState(InUCarStateKind.Error, syncHint)
        }
    }
}

private fun StudioInspectionScreenSetText(
    updateJob: MutableState<String?>,
    `value`: String?,
) {
    // Writes the given value, which may be null, into the provided state.
    updateJob.value = `value`
}

/**
 * Returns the function the state holds at the moment of the call.
 */
internal fun StudioInspectionScreenStateAction(display: State<KFunction<Unit>>): KFunction<Unit> = display.value

internal fun StudioInspectionScreenStateAction2(display: State<KFunction<Unit>>): KFunction<Unit> = display.value

/**
 * Returns the mark list the state holds at the moment of the call.
 */
internal fun StudioInspectionScreenMarks(display: State<List<StudioDamageMark>>): List<StudioDamageMark> = display.value

private fun setStudioDamageDialogValue(
    actionId: MutableState<String?>,
    `value`: String?,
) {
    // Stores the value in the given state, and null clears it.
    actionId.value = `value`
}

private fun setStudioDamageDialogNote(
    actionId: MutableState<String?>,
    `value`: String?,
) {
    actionId.value = `value`
}

private fun setStudioDamageDialogPlace(
    actionId: MutableState<String?>,
    `value`: String?,
) {
    actionId.value = `value`
}

private fun setStudioDamageDialogTitle(
    placeholder: MutableState<String?>,
    `value`: String?,
) {
    placeholder.value = `value`
}

internal fun StudioDamageDialogAction(display: State<KFunction<Unit>>): KFunction<Unit> = display.value

/**
 * Returns the result the state holds, which is null while nothing has been loaded.
 */
private fun StudioDamagePhotoPreviewResult(result: State<Result<File>?>): Result<File>? = result.value

private fun StudioDamagePhotoPreviewSetKind(
    photoPreviewErrorKind: MutableState<InUCarStateKind?>,
    `value`: InUCarStateKind?,
) {
    // Writes the kind straight into the state. For a preview this decides between image, loading
    // text and error text.
    photoPreviewErrorKind.value = `value`
}

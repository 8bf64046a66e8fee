/*
 * Shows a local before/after preview of a recoloured photo and lets the user save it as a lab
 * project. TryOnLocalSketch keeps four Boolean flags: the shown view, saving, saved and
 * save-failed. The chips switch the view through selectLabMode, and the button calls
 * saveLabSketch, which marks saving, clears any failure and launches trySaveLocalSketch on the
 * composable's scope. launchLabPhotoSave with LabPhotoSaveAction is a second save path: it runs a
 * callback through loadForTryOn, then reports the outcome with a haptic, a toast on failure and
 * the saved flag.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

private fun launchLabPhotoSave(
    film: Film?,
    bitmap: Bitmap,
    scope: kotlinx.coroutines.CoroutineScope,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    errorMessage: String,
    aiActive: Boolean,
    onSaveAiProject: (String, Bitmap, Boolean) -> Unit,
    context: Context,
    feedback: HapticFeedback
) {
    // A null film ends the call before any flag is touched, so saving and saved keep their
    // previous values.
    val selectedFilm = film ?: return
    // Saving is raised and saved cleared synchronously, before the coroutine is launched.
    setLabPhotoBusy(saving, true)
    setLabPhotoReady(saved, false)
    scope.launch {
        // The flags are passed as setter lambdas, so LabPhotoSaveAction updates them without
        // holding the MutableState objects.
        LabPhotoSaveAction(
            errorMessage = errorMessage,
            aiActive = aiActive,
            bitmap = bitmap,
            onSaveAiProject = onSaveAiProject,
            film = selectedFilm,
            context = context,
            feedback = feedback,
            setSaved = { value -> setLabPhotoReady(saved, value) },
            setSaving = { value -> setLabPhotoBusy(saving, value) }
        )
    }
}

@Composable
internal fun TryOnLocalSketch(
    modifier: Modifier,
    frame: LabPhotoFrame,
    bitmap: Bitmap,
    film: Film,
    coverage: Double?,
    projects: TryOnProjects,
    onClose: () -> Unit
) {
val coroutine = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
// rememberSaveable keeps the chosen view and the saved flag across recreation. Saving and
// saveFailed use plain remember and start false again, so after recreation the button is enabled
// unless saved was true.
val showFrame = rememberSaveable { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val saved = rememberSaveable { mutableStateOf(false) }
    val saveFailed = remember { mutableStateOf(false) }
    LabLayout(
        modifier = modifier,
        title = R.string.volna3_lab_local_title,
        closeLabel = R.string.volna3_lab_close,
        close = onClose,
    ) {
        InUCarCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(id = R.string.volna3_lab_local_tag),
                style = InUCarType.label
            )
            Text(
                text = film.labDisplayName,
                style = InUCarType.heading
            )
            Text(
                text = stringResource(id = R.string.volna3_lab_local_detail),
                style = InUCarType.support
            )
        }
        val modeLabel = stringResource(id = R.string.volna3_lab_view_mode)
        FlowRow(
            modifier = Modifier
                .selectableGroup()
                .semantics { contentDescription = modeLabel },
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
        ) {
            // true maps to the before chip and false to the after chip. Exactly one chip is
            // selected: the one whose mode equals showFrame's value.
            listOf(
                true to R.string.volna3_lab_before,
                false to R.string.volna3_lab_after
            ).forEach { (mode, labelRes) ->
    val selected = showFrame.isShowingFrame() == mode
    // Keyed on showFrame, mode and feedback, so each chip keeps the same click lambda across
    // recompositions.
    val onClick = remember(showFrame, mode, feedback) {
      {
                        selectLabMode(mode, feedback, showFrame)
                    }
    }
                FilterChip(
                    selected = selected,
                    onClick = onClick,
                    label = { Text(text = stringResource(id = labelRes)) }
                )
            }
        }
        // Example: with showFrame false, the after view shows bitmap with the local description
        // label. Tapping before sets it true and shows frame.bitmap with the source label.
        LabFrameImage(
            bitmap = if (showFrame.isShowingFrame()) frame.bitmap else bitmap,
            label = stringResource(
                id = if (showFrame.isShowingFrame()) R.string.volna3_lab_local_source
                else R.string.volna3_lab_local_description
            ),
        )
    // Saved is checked first, so if saving and saved were both true the label would read saved.
    val saveLabel = stringResource(
      id = if (saved.isSaved()) R.string.volna3_lab_local_saved
            else if (saving.isSaving()) R.string.volna3_lab_local_saving
            else R.string.volna3_lab_local_save
    )
    // Enabled only while neither flag is set. A tap during a save is therefore impossible, and
    // once saved the button stays disabled.
    val saveEnabled = saving.isSaving().not().and(saved.isSaved().not())
    // saving and saveFailed are not keys; they are the same remembered objects for the
    // composable's lifetime, so the lambda always reaches their current values.
    val onSave = remember(coroutine, bitmap, projects, film, frame, coverage, saved, feedback) {
      {
                saveLabSketch(
                    coroutine, saving, saveFailed, feedback, projects, film, frame, coverage,
                    bitmap, saved
                )
            }
    }
        InUCarButton(
            text = saveLabel,
            onClick = onSave,
            enabled = saveEnabled
        )
        // saveLabSketch clears this flag at the start of each attempt, so the error hides while a
        // retry runs.
        if (saveFailed.isSaveFailed()) {
            InUCarState(
                kind = InUCarStateKind.Error,
                message = stringResource(id = R.string.volna3_lab_local_error)
            )
        }
        LabNotice(label = R.string.volna3_lab_local_warning)
    }
}

private fun MutableState<Boolean>.isShowingFrame(): Boolean = value

private fun MutableState<Boolean>.setShowingFrame(value: Boolean) {
    this.value = value
}
private fun MutableState<Boolean>.isSaving(): Boolean = value

internal fun MutableState<Boolean>.setSaving(value: Boolean) {
    this.value = value
}
internal fun MutableState<Boolean>.isSaved(): Boolean = value

internal fun MutableState<Boolean>.setSaved(value: Boolean) {
    this.value = value
}
private fun MutableState<Boolean>.isSaveFailed(): Boolean = value

internal fun MutableState<Boolean>.setSaveFailed(value: Boolean) {
    this.value = value
}

/**
 * Both helpers write value directly, the same as the setSaving and setSaved extensions.
 */
private fun setLabPhotoBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setLabPhotoReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Hands the recoloured photo to the project save; a failure shows [errorMessage]. */
private suspend fun LabPhotoSaveAction(
    errorMessage: String,
    aiActive: Boolean,
    bitmap: Bitmap,
    onSaveAiProject: (String, Bitmap, Boolean) -> Unit,
    film: Film,
    context: Context,
    feedback: HapticFeedback,
    setSaved: (Boolean) -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    // The result of loadForTryOn is read through isSuccess and isFailure. Saved mirrors success,
    // so a failed attempt leaves saved false and the button becomes usable again once saving
    // drops.
    val saved = loadForTryOn { onSaveAiProject(film.labDisplayName, bitmap, aiActive) }
    setSaved(saved.isSuccess)
    feedback.performHapticFeedback(if (saved.isSuccess) HapticFeedbackType.Confirm else HapticFeedbackType.Reject)
    if (saved.isFailure) android.widget.Toast.makeText(context, errorMessage, android.widget.Toast.LENGTH_SHORT).show()
    // Saving is cleared last, after the haptic and the toast, so the busy label holds until the
    // outcome has been reported.
    setSaving(false)
}

/** Switches before/after; the tick plays only on a change. */
private fun selectLabMode(mode: Boolean, feedback: HapticFeedback, showFrame: MutableState<Boolean>) {
    // Comparing before writing means a tap on the already selected chip plays no tick.
    if (showFrame.isShowingFrame() != mode) feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
    showFrame.setShowingFrame(mode)
}

/** Saves the sketch as a lab project. */
private fun saveLabSketch(
    scope: kotlinx.coroutines.CoroutineScope,
    saving: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>,
    feedback: HapticFeedback,
    projects: TryOnProjects,
    film: Film,
    frame: LabPhotoFrame,
    coverage: Double?,
    bitmap: Bitmap,
    saved: MutableState<Boolean>,
) {
    // Both flags are set before the launch, so the button disables and any old error hides at
    // once. All three flags are passed on to trySaveLocalSketch.
    saving.setSaving(true)
    saveFailed.setSaveFailed(false)
    scope.launch { trySaveLocalSketch(feedback, projects, film, frame, coverage, bitmap, saving, saved, saveFailed) }
}

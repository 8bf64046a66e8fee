/*
 * Renders the body of the photo try-on lab inside a column. While a photo is opening it shows a
 * loader, and after a failed open it shows an error with a re-pick action. Otherwise it shows the
 * framed image with one status message chosen from the mask, recolor and film checks, plus target
 * controls. The film picker and photo button follow in every case, then the conditional error,
 * local-only and live handoff controls. Every interaction is written back through the passed state
 * holders, so the caller owns the state and recomposes on change.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind

// Content of the lab photo layout: the photo frame or its error state,
// the target choice, the film picker and the action buttons.
@Composable
private fun ColumnScope.labLayoutContent(
    film: Film?,
    catalog: TryOnCatalog,
    selectFilmState: MutableState<String>,
    context: Context,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    resultTitle: String,
    liveLabel: String,
    onLiveHandoff: ((Bitmap, Film, String) -> Unit)?,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    frame: LabPhotoFrame?,
    colorPreviewBitmap: Bitmap?,
    selectedPoint: LocalMaskPoint?,
    targetCandidates: List<LocalMaskPoint>,
    maskLoading: Boolean,
    isLocalOnly: Boolean,
    maskOutcome: Result<*>,
    maskResult: LabPhotoMask?,
    preparedMask: PreparedTryOnPhotoMask?,
    setRetryCountState: MutableState<Int>,
    handoffPendingState: MutableState<Boolean>,
    colorFailedState: MutableState<Boolean>,
    localConfirmedState: MutableState<Boolean>,
    frameResultState: State<Result<LabPhotoFrame>?>,
    normalizedX: MutableFloatState,
    normalizedY: MutableFloatState,
    openingState: MutableState<Boolean>,
    openPickerState: MutableState<Boolean>,
    recolorResultState: State<Result<Bitmap>?>,
    colored: Boolean,
    isDemoLab: Boolean,
) {
// Opening is checked before the frame result, so picking a new photo shows the loader even when an
// older frame is still present.
if (openingState.value) {
    LabLoading(R.string.volna3_lab_opening_photo)
} else if (frameResultState.value == null) {
    LabLoading(R.string.volna3_lab_opening_photo)
} else if (frame == null) {
    InUCarState(
        InUCarStateKind.Error,
        message = stringResource(R.string.volna3_lab_photo_failed),
        action = InUCarStateAction(stringResource(R.string.volna3_lab_choose_photo)) { pickPhoto(launcher, openPickerState) },
    )
} else {
    // The recolored preview wins when present; otherwise the raw frame bitmap is shown.
    val image = colorPreviewBitmap ?: frame.bitmap
    // The colored description needs both the colored flag and a film; missing either falls back to
    // the generic text.
    val description = if (colored && film != null) {
        stringResource(R.string.volna3_lab_photo_colored, film.labDisplayName)
    } else {
        stringResource(R.string.volna3_lab_photo_description)
    }
    // In demo mode the tap handler is null, so taps on the image cannot pick a target. The reset
    // callback exists only while a point is selected.
    LabFrameImage(
        image,
        description,
        if (isDemoLab) null else { point -> selectTarget(normalizedX, normalizedY, localConfirmedState, point); true },
        if (selectedPoint == null) null else { { resetTarget(feedback, normalizedX, normalizedY, localConfirmedState) } },
        targetCandidates,
    )
    // Branches are tried in order and at most one message shows; for example, loading wins over a
    // failed mask outcome. A colored photo with protected parts matches no branch and shows
    // nothing.
    when {
        maskLoading -> {
            InUCarState(
                InUCarStateKind.Loading,
                message = stringResource(if (isLocalOnly) R.string.volna3_lab_local_loading else R.string.volna3_lab_masking),
            )
        }
        maskOutcome.isFailure || recolorResultState.value?.isFailure == true -> {
            // Either the mask or the recolor failed; retrying bumps the recolor attempt counter.
            InUCarState(
                InUCarStateKind.Error,
                message = stringResource(R.string.volna3_lab_recolor_failed),
                action = InUCarStateAction(stringResource(R.string.volna3_lab_retry)) {
                    // Bumping the counter is the only thing the retry action does; the caller has
                    // to react to the new value.
                    setRetryCountState.value = setRetryCountState.value + 1
                },
            )
        }
        // With two or more candidates the ambiguity notice shows; with one or none the user is
        // asked to select a target.
        maskResult is LabPhotoMask.Choose -> {
            LabNotice(
                if (targetCandidates.size > 1) {
                    R.string.volna3_lab_ambiguous
                } else {
                    R.string.volna3_lab_target_select
                },
            )
        }
        // The detail hint appears only outside demo mode and only when there are no target
        // candidates.
        preparedMask == null -> {
            InUCarState(
                InUCarStateKind.Empty,
                message = stringResource(if (isLocalOnly) R.string.volna3_lab_local_no_body else R.string.volna3_lab_mask_unavailable),
                detail = if (!isDemoLab && targetCandidates.isEmpty()) stringResource(R.string.volna3_lab_target_select) else null,
            )
        }
        // A film whose hex does not parse is reported before the demo and silhouette notices can
        // show.
        film != null && parsePhotoFilmHex(film.hex) == null -> {
            InUCarState(InUCarStateKind.Error, message = stringResource(R.string.volna3_lab_film_unverified))
        }
        isDemoLab -> {
            LabNotice(R.string.volna3_lab_photo_demo)
        }
        // preparedMask is known to be non-null here because the earlier branch handled null.
        colored && !preparedMask.hasProtectedParts -> LabNotice(R.string.volna3_lab_photo_silhouette)
    }
    // Target buttons use the same selectTarget path as taps on the image.
    LabTargetButtons(targetCandidates) { selectTarget(normalizedX, normalizedY, localConfirmedState, it) }
    if (selectedPoint != null) {
        InUCarButton(
            text = stringResource(R.string.volna3_lab_target_reset),
            onClick = { resetTarget(feedback, normalizedX, normalizedY, localConfirmedState) },
            emphasis = InUCarButtonStyle.Text,
        )
    }
}
// The picker and the photo button sit outside the frame branches, so they stay available during
// loading and error states; choosing a film stores its id.
LabFilmPicker(catalog.films, film) { selectFilmState.value = it.id }
InUCarButton(
    text = stringResource(R.string.volna3_lab_choose_photo),
    onClick = { pickPhoto(launcher, openPickerState) },
    emphasis = InUCarButtonStyle.Secondary,
    enabled = !openingState.value,
)
// This flag is separate from the frame messages above and is also passed to liveHandoff below.
if (colorFailedState.value) {
    InUCarState(
        InUCarStateKind.Error,
        message = stringResource(R.string.volna3_lab_recolor_failed),
    )
}
if (isLocalOnly && film == null) {
    InUCarState(
        InUCarStateKind.Empty,
        message = stringResource(R.string.volna3_lab_local_empty),
    )
}
// Continue is enabled only after the photo is colored and no photo is opening; it sets the same
// confirmation flag that target selection and reset receive.
if (isLocalOnly) {
    InUCarButton(
        text = stringResource(R.string.volna3_lab_local_continue),
        onClick = { localConfirmedState.value = true },
        emphasis = InUCarButtonStyle.Secondary,
        enabled = colored && !openingState.value,
    )
}
// The button is hidden without a callback. It is disabled while a handoff is pending, while a
// photo is opening or its mask is loading, and when no film or frame exists.
if (onLiveHandoff != null) {
    InUCarButton(
        text = stringResource(R.string.volna3_lab_live_handoff),
        onClick = { liveHandoff(
            film,
            colorPreviewBitmap,
            scope,
            handoffPendingState,
            colorFailedState,
            resultTitle,
            colored,
            onLiveHandoff,
            context,
            feedback,
        ) },
        modifier = Modifier.semantics { onClick(label = liveLabel, action = null) },
        enabled = film != null
            && !openingState.value
            && !handoffPendingState.value
            && frame != null
            && !maskLoading,
    )
}
}

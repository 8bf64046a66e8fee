/*
 * Shows a live camera try-on of the selected film when camera access is Ready and the session
 * phase is Starting, Running or Interrupted. In every other case it shows a status notice,
 * recolouring a bundled demo photo when the phase has no explicit camera state. The selected film
 * id and a LiveCameraSession are held in remembered state. Two AtomicReferences are shared with
 * LabLiveCamera, and the demo branch reads the handoff one so that it never recycles the bitmap it
 * holds. Below the preview come phase-specific settings or retry buttons, a privacy notice, the
 * film picker, a hex warning and an optional handoff button.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.atomic.AtomicReference
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Composable
fun LiveTryOnPreview(
    catalog: TryOnCatalog,
    cameraKey: Int,
    mirrored: Boolean,
    demoAvailable: Boolean,
    loadDemoFrame: (Context) -> LabPhotoFrame?,
    onFrame: (Bitmap, Int, Int, Int, Long, Film?) -> Unit,
    onBack: () -> Unit,
    onHandoff: ((Film) -> Unit)? = null,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Starts on the first catalog film. An empty catalog gives an empty id, so film resolves to
    // null and the film-dependent controls stay hidden.
    var selectedFilmId by remember { mutableStateOf(catalog.films.firstOrNull()?.id.orEmpty()) }
    // Resolved on every recomposition, so if the catalog no longer contains the selected id, film
    // becomes null.
    val film = catalog.films.firstOrNull { it.id == selectedFilmId }
    var session by remember { mutableStateOf(LiveCameraSession()) }
    // Remembered so the same reference survives recomposition and is shared with LabLiveCamera.
    val results = remember { AtomicReference<LabPhotoResultsProjection?>() }
    val handoff = remember { AtomicReference<Bitmap?>() }
    val access = labCameraAccess(context)
    val phase = session.phase
    LabLayout(onBack = onBack) {
        if (access == LabCameraAccess.Ready && phase in setOf(
                LiveCameraPhase.Starting, LiveCameraPhase.Running, LiveCameraPhase.Interrupted)
        ) {
            // Keying on the session generation and cameraKey discards the whole camera composable
            // and builds a new one when either value changes.
            key(session.generation, cameraKey) {
                val generation = session.generation
                // The callback captures the generation it was created with, so phase reports from
                // an older camera instance no longer reach the session.
                LabLiveCamera(phase, cameraKey, film, mirrored, onFrame, { nextPhase ->
                        if (generation == session.generation) session.onCameraPhase(nextPhase)
                    }, handoff, results)
            }
        } else {
            // Also reached when phase is Starting or Running but access is not Ready; then message
            // is null and the opening loader shows.
            val message = when (phase) {
                LiveCameraPhase.Unavailable -> if (demoAvailable)
                    R.string.volna3_lab_camera_demo else R.string.volna3_lab_camera_unavailable
                LiveCameraPhase.Denied -> R.string.volna3_lab_camera_denied
                LiveCameraPhase.Failed -> R.string.volna3_lab_camera_failed
                LiveCameraPhase.Interrupted -> R.string.volna3_lab_camera_interrupted
                else -> null
            }
            if (message == null) LabLoading(R.string.volna3_lab_camera_opening)
            else if (phase == LiveCameraPhase.Interrupted) LabNotice(message) else {
                // Without a camera, a bundled demo photo is recoloured with the selected film instead.
                val demo by produceState<Result<LabPhotoFrame>?>(null) {
                    // requireNotNull turns a missing demo frame into a failed Result, so demo
                    // stays null only while loading.
                    value = runCatching { requireNotNull(loadDemoFrame(context)) }
                }
                val source = demo?.getOrNull()
                val mask = labDemoMask(source?.bundledMask)
                val ready = mask as? LabPhotoMask.Ready
                val preparedMask = ready?.prepared
                // Keyed on photo and film so a new selection restarts the recolour; fallback is
                // null until it finishes.
                val fallback by key(source, film) {
                    produceState<Result<Bitmap>?>(null) {
                        value = runCatching { liveTryOnPreviewFallback(source, preparedMask, film) }
                    }
                }
                val recolored = fallback?.getOrNull()
                    ?.takeUnless { it === source?.bitmap }
                val visible = recolored ?: source?.bitmap
                // When recolored changes or leaves composition, the old bitmap is recycled unless
                // it is the one currently held in handoff.
                DisposableEffect(recolored) {
                    onDispose { recolored?.takeUnless { handoff.get() === it }?.recycle() }
                }
                LabNotice(message)
                if (visible != null) {
                    LabFrameImage(visible, stringResource(R.string.volna3_lab_live_description))
                } else if (demo == null) {
                    LabLoading(R.string.volna3_lab_opening_photo)
                } else {
                    InUCarState(InUCarStateKind.Error,
                        stringResource(R.string.volna3_lab_photo_failed))
                }
                when {
                    // The checks run in order: a recolour failure takes precedence over a missing
                    // mask, which in turn takes precedence over the masking-in-progress state.
                    fallback?.isFailure == true -> InUCarState(InUCarStateKind.Error,
                        stringResource(R.string.volna3_lab_recolor_failed))
                    source != null && preparedMask == null -> InUCarState(InUCarStateKind.Empty,
                        stringResource(R.string.volna3_lab_mask_unavailable))
                    source != null && fallback == null -> InUCarState(InUCarStateKind.Loading,
                        stringResource(R.string.volna3_lab_masking))
                }
            }
        }
        if (phase == LiveCameraPhase.Denied) {
            InUCarButton(stringResource(R.string.volna3_lab_settings), {
                runCatching {
                    // runCatching absorbs the failure if no activity can open the app's details
                    // settings.
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, style = InUCarButtonStyle.Secondary)
        }
        if (phase == LiveCameraPhase.Failed) {
            InUCarButton(stringResource(R.string.volna3_lab_retry), {
                // Retry replaces the session with the one returned by start(), and its new phase
                // drives the next recomposition.
                session = session.start()
            }, style = InUCarButtonStyle.Secondary)
        }
        LabNotice(R.string.volna3_lab_live_privacy)
        LabFilmPicker(catalog.films, film, false) { selected -> selectedFilmId = selected.id }
        // A film whose hex does not parse stays selectable but gets an error banner.
        if (film != null && parsePhotoFilmHex(film.hex) == null) {
            InUCarState(InUCarStateKind.Error,
                stringResource(R.string.volna3_lab_film_unverified))
        }
        if (film != null && onHandoff != null) {
            // The hint becomes the accessibility label for the button's click action.
            val handoffHint = stringResource(R.string.volna3_lab_live_handoff_hint)
            InUCarButton(stringResource(R.string.volna3_lab_live_handoff), {
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                onHandoff(film)
            }, Modifier.semantics { onClick(handoffHint, null) })
        }
    }
}

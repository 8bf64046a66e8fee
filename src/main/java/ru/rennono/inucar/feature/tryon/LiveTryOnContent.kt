/*
 * Builds the live try-on page and the suspend helpers behind it: a camera frame is recoloured off
 * the main thread, and a tapped point of a frame becomes a locked target tagged with that frame's
 * stream, with any failure turned into null by loadForTryOn while cancellation still propagates.
 * The page picks its body from the camera access state; when the camera is ready, the phase it
 * shows comes from a remembered copy of the session that the camera's phase callback updates. The
 * shared snapshotCapture reference holds whatever supplies the image for saving, and the demo
 * frame fills it and clears it again.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

/** Recolours a camera frame with the film inside the locked target, off the main thread. */
internal suspend fun recolorLiveFrame(frame: LabCameraFrame, target: LiveLocalTarget?, film: Film?): LabLiveFrame =
    withContext(Dispatchers.Default) { renderLabLiveFrame(frame, target, film, SystemClock::elapsedRealtime) }

/** The region around [point] of this frame. */
internal suspend fun LabCameraFrame.localMask(point: LocalMaskPoint): LocalVehicleMask? = LabLiveCameraCandidate(this, point)()

/** Locks the region around [point] of [frame] as the target of its stream; null when nothing is found there. */
internal suspend fun liveLocalTarget(frame: LabCameraFrame, point: LocalMaskPoint): LiveLocalTarget? =
    loadForTryOn { frame.localMask(point) }.getOrNull()?.let { LiveLocalTarget(point, it, frame.timing.stream) }

/**
 * The live page below the header: the camera (or the demo photo, or why there is none), the film
 * choice and the handoff of the chosen film.
 */
@Composable
internal fun LiveTryOnContent(
    access: LabCameraAccess,
    phase: LiveCameraPhase,
    displayRotationDegrees: Int,
    selectedFilm: Film?,
    branch07DeviceProbe: Boolean,
    bindCamera: (Context, LifecycleOwner, Int, AtomicReference<LabCameraStream>, (LabCameraFrame) -> Unit, (LiveCameraPhase) -> Unit) -> () -> Unit,
    snapshotCapture: AtomicReference<(() -> Bitmap?)?>,
    frameBufferRef: AtomicReference<LabCameraStream>,
    launchedByUiProbe: Boolean,
    readDemo: (Context) -> LabPhotoFrame,
    context: Context,
    catalog: TryOnCatalog,
    selectedFilmId: String?,
    onFilmSelected: (String?) -> Unit,
    onHandoff: ((String) -> Unit)?,
    haptic: HapticFeedback,
    cameraSession: LiveCameraSession,
) {
    // The camera's own phase updates are applied to this copy of the screen's session.
    var session by remember(cameraSession) { mutableStateOf(cameraSession) }
    // Only the Ready case reads the camera-fed session. For any other access the phase parameter
    // is shown, so the camera's updates matter only while the camera is actually bound.
    val shown = if (access == LabCameraAccess.Ready) session.phase else phase
    LabNotice(R.string.volna3_lab_live_privacy)
    when (access) {
        // Each phase reported by the camera is passed to session.update together with the
        // generation of the screen's session. Reassigning session recomposes the page, which moves
        // shown to the new phase.
        LabCameraAccess.Ready -> LabLiveCamera(
            shown, displayRotationDegrees, selectedFilm, branch07DeviceProbe, bindCamera,
            { next -> session = session.update(cameraSession.generation, next) },
            snapshotCapture, frameBufferRef,
        )
        LabCameraAccess.Demo -> LiveDemoFrame(launchedByUiProbe, readDemo, context, selectedFilm, snapshotCapture)
        LabCameraAccess.Denied -> {
            LabNotice(R.string.volna3_lab_camera_denied)
            InUCarButton(stringResource(R.string.volna3_lab_settings), { openAppSettings(context) }, style = InUCarButtonStyle.Secondary)
        }
        LabCameraAccess.NoCamera -> LabNotice(R.string.volna3_lab_camera_unavailable)
        LabCameraAccess.Paused -> LabNotice(R.string.volna3_lab_camera_interrupted)
        LabCameraAccess.AwaitingPermission -> LabLoading(R.string.volna3_lab_camera_opening)
    }
    // This error is added below the camera view rather than replacing it. It appears only when the
    // access is Ready and the session's phase is Failed.
    if (access == LabCameraAccess.Ready && shown == LiveCameraPhase.Failed) {
        InUCarState(InUCarStateKind.Error, stringResource(R.string.volna3_lab_camera_failed))
    }
    // The catalog film whose id equals selectedFilmId wins. If the id is null or no catalog film
    // has it, the picker falls back to selectedFilm.
    LabFilmPicker(catalog.films, catalog.films.firstOrNull { it.id == selectedFilmId } ?: selectedFilm) { selectFilm(haptic, onFilmSelected, it) }
    // Without a handoff callback, neither the button nor its hint is shown. The button stays
    // disabled until a film is chosen, and a click passes only that film's id.
    if (onHandoff != null) {
        InUCarButton(
            stringResource(R.string.volna3_lab_live_handoff),
            { selectedFilm?.let { onHandoff(it.id) } },
            enabled = selectedFilm != null,
        )
        LabNotice(R.string.volna3_lab_live_handoff_hint)
    }
}

/** The demo photo recoloured with the film, in place of the camera; it is also what "save" keeps. */
@Composable
private fun LiveDemoFrame(
    launchedByUiProbe: Boolean,
    readDemo: (Context) -> LabPhotoFrame,
    context: Context,
    film: Film?,
    snapshotCapture: AtomicReference<(() -> Bitmap?)?>,
) {
    // The state starts as null, which shows loading, and it reloads whenever film changes. Only
    // film is a key, so a different readDemo or context alone does not trigger a reload.
    val demo by produceState<Result<Bitmap>?>(null, film) {
        value = loadForTryOn {
            // The photo is read and recoloured on the IO dispatcher. A failure becomes a failed
            // Result, and cancellation on a film change is rethrown rather than reported as a
            // failure.
            withContext(Dispatchers.IO) {
                val frame = readDemo(context)
                recolorLabFrame(frame.bitmap, frame.bundledMask, film)
            }
        }
    }
    val bitmap = demo?.getOrNull()
    // Keyed on the bitmap, so every new bitmap installs a fresh capture lambda. The old lambda is
    // cleared to null first, and it is also cleared when this frame leaves the page.
    DisposableEffect(bitmap) {
        snapshotCapture.set { bitmap }
        onDispose { snapshotCapture.set(null) }
    }
    when {
        // The branches are checked in order: a bitmap, then a failed load, and otherwise loading,
        // which covers the null state before the first result arrives.
        bitmap != null -> {
            LabFrameImage(bitmap, stringResource(R.string.volna3_lab_live_description))
            if (launchedByUiProbe) LabNotice(R.string.volna3_lab_camera_demo)
        }
        demo?.isFailure == true -> InUCarState(InUCarStateKind.Error, stringResource(R.string.volna3_lab_image_failed))
        else -> LabLoading(R.string.volna3_lab_camera_opening)
    }
}

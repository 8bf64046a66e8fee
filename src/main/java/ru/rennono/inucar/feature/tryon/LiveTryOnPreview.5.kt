/*
 * Shows a live camera preview with recoloring and target selection. The frames that bindCamera
 * delivers go into a conflated channel. One coroutine recolors each frame and publishes it as
 * displayed, but only if the stream, the selection generation and the lock have not changed
 * meanwhile. Timers mark each frame stale, flag an interruption when no newer frame arrives, and
 * report Failed when startup stalls. Taps and target buttons resolve a target asynchronously under
 * the same generation guard, and snapshot exposes a renderer of the current frame.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import java.util.concurrent.atomic.AtomicReference

// Live lab camera: binds the camera feed, runs its side effects (frame intake, frame
// expiry, start timeout) and draws the preview with its target and status UI.
@Composable
internal fun LabLiveCamera(
    phase: LiveCameraPhase,
    rotation: Int,
    film: Film?,
    diagnostics: Boolean,
    bindCamera: (Context, LifecycleOwner, Int, AtomicReference<LabCameraStream>, (LabCameraFrame) -> Unit, (LiveCameraPhase) -> Unit) -> () -> Unit,
    phaseChanged: (LiveCameraPhase) -> Unit,
    snapshot: AtomicReference<(() -> Bitmap?)?>,
    stream: AtomicReference<LabCameraStream>,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Only the newest frame is kept; dropped frames release their bitmap.
    val frames = remember {
        Channel<LabCameraFrame>(Channel.CONFLATED, onUndeliveredElement = { it.bitmap.recycle() })
    }
    // Long-lived effects read these through updated state, so they see the latest film, phase and
    // callback without restarting.
    val latestFilm by rememberUpdatedState(film)
    val currentPhase by rememberUpdatedState(phase)
    val updatePhase by rememberUpdatedState(phaseChanged)
    var lock by remember { mutableStateOf<LiveLocalTarget?>(null) }
    // Generation counter that reset, dispose, expiry and each new selection increment. Work
    // started under an older value is thrown away: if a tap sets it to 5 and reset makes it 6
    // before the target resolves, the lock is never applied.
    var selection by remember { mutableLongStateOf(0L) }
    var selecting by remember { mutableStateOf(false) }
    var rejected by remember { mutableStateOf(false) }
    var displayed by remember { mutableStateOf<LabLiveFrame?>(null) }
    // Timing of the displayed frame once its freshness window has passed; while it matches, the
    // raw bitmap is shown and selection is disabled.
    var expired by remember { mutableStateOf<LiveFrameTiming?>(null) }

    // Clears the target and bumps the generation so pending selections and recolor results are
    // dropped, but it keeps the displayed frame.
    fun reset() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        selection += 1
        selecting = false
        lock = null
        rejected = false
    }

    // Frames tagged with another stream number, for example from a previous binding, are hidden by
    // the filter below.
    val number = stream.get().number
    val preview = displayed?.takeIf { it.raw.timing.stream == number }
    // Outside Running the bitmap stays null, which leads to the loading view unless the phase is
    // Interrupted.
    val bitmap = preview?.takeIf { phase == LiveCameraPhase.Running }?.let { frame ->
        if (expired == frame.raw.timing) {
            frame.raw.bitmap
        } else {
            frame.image(number, SystemClock.elapsedRealtime(), lock, film?.id)
        }
    }

    // A change of owner or rotation releases the old binding and binds again. Frames that the
    // channel refuses are recycled here because onUndeliveredElement does not see them.
    DisposableEffect(owner, rotation) {
        val release = bindCamera(
            context,
            owner,
            rotation,
            stream,
            { frame -> if (frames.trySend(frame).isFailure) frame.bitmap.recycle() },
            { next -> updatePhase(next) },
        )
        // Unlike reset, this also clears displayed, so a frame from the released binding is not
        // shown after rebinding.
        onDispose {
            release()
            selection += 1
            selecting = false
            lock = null
            displayed = null
            rejected = false
        }
    }

    // The channel is remembered, so this loop lives as long as the composable. Lock, film and
    // generation are captured before recoloring so that the check afterwards can detect changes.
    LaunchedEffect(frames) {
        for (frame in frames) {
            val current = stream.get()
            // Frames from a stopped stream or an older stream number are dropped unprocessed.
            if (!current.running || frame.timing.stream != current.number) {
                frame.bitmap.recycle()
                continue
            }
            val target = lock
            val chosenFilm = latestFilm
            val generation = selection
            // If recoloring fails, a ProviderFailed frame without an overlay is published instead,
            // which selects the error state further down.
            val result = loadForTryOn { recolorLiveFrame(frame, target, chosenFilm) }.getOrElse {
                LabLiveFrame(frame, null, LiveMaskOff.ProviderFailed, target, chosenFilm?.id, 0.0)
            }
            // Results for a stale stream, selection or target are discarded.
            if (current == stream.get() && generation == selection && lock === target) {
                // A lost target releases the lock so the user can pick again.
                if (target != null && result.off == LiveMaskOff.Lost) {
                    lock = null
                    rejected = false
                }
                displayed = result
                updatePhase(LiveCameraPhase.Running)
            } else {
                // Both bitmaps of a discarded result are recycled because nothing else holds them.
                result.overlay?.recycle()
                frame.bitmap.recycle()
            }
        }
    }

    // Each new raw frame restarts this effect and cancels the timers of the previous one.
    LaunchedEffect(preview?.raw) {
        val raw = preview?.raw ?: return@LaunchedEffect
        // A negative capturedAt skips the freshness wait. With capturedAt 1000 and now 1100, the
        // wait is 251 ms.
        if (raw.timing.capturedAt >= 0L) {
            delay((raw.timing.capturedAt + 351L - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        }
        expired = raw.timing
        // With receivedAt 1000 and a current time of 1351, this waits 2149 ms before checking
        // whether the frame is still displayed.
        delay((raw.timing.receivedAt + 2500 - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        // No newer frame arrived in time: the feed counts as interrupted.
        if (displayed?.raw === raw) {
            selection += 1
            selecting = false
            lock = null
            displayed = null
            rejected = false
            updatePhase(LiveCameraPhase.Interrupted)
        }
    }

    // Because && binds tighter than ||, this fires while Starting, or while Running with no frame.
    // Either state lasting 7 s reports Failed, and leaving it cancels the timer.
    LaunchedEffect(phase, displayed != null) {
        if (phase == LiveCameraPhase.Starting || phase == LiveCameraPhase.Running && displayed == null) {
            delay(7000L)
            updatePhase(LiveCameraPhase.Failed)
        }
    }

    // The installed lambda reads state at call time and returns null unless a frame is shown while
    // Running. On dispose, the reference is cleared.
    DisposableEffect(snapshot) {
        snapshot.set {
            displayed?.takeIf { currentPhase == LiveCameraPhase.Running }
                ?.image(stream.get().number, SystemClock.elapsedRealtime(), lock, latestFilm?.id)
        }
        onDispose { snapshot.set(null) }
    }

    if (phase == LiveCameraPhase.Interrupted) {
        LabNotice(R.string.volna3_lab_camera_interrupted)
    } else if (bitmap != null && preview != null) {
        val raw = preview.raw
        // A frame can be selected only before it expires and while offReason reports nothing for
        // the current stream and time.
        val selectable = expired != raw.timing &&
            raw.timing.offReason(number, SystemClock.elapsedRealtime()) == null
        val choices = preview.targetChoices.takeIf { selectable && !selecting && lock == null } ?: emptyList()
        val description = stringResource(R.string.volna3_lab_live_description)
        // It returns false while a selection is in flight and true when it starts one.
        val onSelect: ((LocalMaskPoint) -> Boolean)? = if (selectable) {
            { point ->
                if (selecting) {
                    false
                } else {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    selecting = true
                    rejected = false
                    // The new generation is claimed before launching. The resolved target applies
                    // only if no reset, dispose or other selection followed and the stream did not
                    // change; a null target marks the pick as rejected.
                    val generation = selection + 1
                    selection = generation
                    scope.launch {
                        val target = liveLocalTarget(raw, point)
                        if (selection == generation && stream.get().number == raw.timing.stream) {
                            lock = target
                            rejected = target == null
                            selecting = false
                        }
                    }
                    true
                }
            }
        } else {
            null
        }
        val onReset: (() -> Unit)? = if (lock == null && !selecting) null else ::reset
        LabFrameImage(bitmap, description, onSelect, onReset, choices)
        // Picks from the buttons follow the same guarded flow as taps.
        LabTargetButtons(choices) { point ->
            if (!selecting) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                selecting = true
                rejected = false
                val generation = selection + 1
                selection = generation
                scope.launch {
                    val target = liveLocalTarget(raw, point)
                    if (selection == generation && stream.get().number == raw.timing.stream) {
                        lock = target
                        rejected = target == null
                        selecting = false
                    }
                }
            }
        }
        if (lock != null || selecting) {
            InUCarButton(stringResource(R.string.volna3_lab_target_reset), ::reset, style = InUCarButtonStyle.Text)
        }
        // The first match wins, so the silhouette notice takes precedence over the rejection,
        // ambiguity, loss and prompt notices.
        val notice = when {
            preview.overlay === bitmap -> R.string.volna3_lab_live_silhouette
            rejected -> R.string.volna3_lab_low_confidence
            preview.off == LiveMaskOff.Ambiguous -> R.string.volna3_lab_ambiguous
            preview.off == LiveMaskOff.Lost -> R.string.volna3_lab_lost
            lock == null && choices.isNotEmpty() -> R.string.volna3_lab_target_select
            else -> null
        }
        // A provider failure shows an error state in place of any notice.
        if (preview.off == LiveMaskOff.ProviderFailed) {
            InUCarState(InUCarStateKind.Error, stringResource(R.string.volna3_lab_recolor_failed))
        } else {
            notice?.let { LabNotice(it) }
        }
        if (diagnostics) {
            InUCarCard(Modifier.fillMaxWidth()) {
                LabLiveDiagnostics(raw, preview, number, bitmap, lock)
            }
        }
    } else {
        // Shown when the phase is not Running, when there is no frame yet, or when the frame
        // belongs to another stream.
        LabLoading(R.string.volna3_lab_camera_opening)
    }
}

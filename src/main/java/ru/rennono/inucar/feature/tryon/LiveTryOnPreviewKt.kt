/*
 * Runs the selection logic for a live try-on camera preview, using Compose state for the revision
 * counter, selecting flag, target, last live frame and rejected flag, plus an AtomicReference to
 * the current camera stream. cameraEffect starts the camera and feeds frames into a channel, and
 * it clears the selection whenever the phase leaves Running. snapshotEffect publishes a closure
 * that renders the current frame while the camera runs. A tap goes through choose, which bumps the
 * revision and computes a local mask on a coroutine. The mask is applied only if the revision and
 * stream still match. The diagnostics composable prints a JSON-like status line for the shown
 * frame.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.rennono.inucar.ui.design.InUCarType

private fun readTarget(state: MutableState<LiveLocalTarget?>): LiveLocalTarget? = state.value

private fun readRevision(state: MutableLongState): Long = state.longValue

private fun readSelecting(state: MutableState<Boolean>): Boolean = state.value

private fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRejected(state: MutableState<Boolean>): Boolean = state.value

private fun setRejected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFrame(state: MutableState<LabLiveFrame?>): LabLiveFrame? = state.value

private fun readTiming(state: MutableState<LiveFrameTiming>): LiveFrameTiming = state.value

/**
 * startCamera returns its own stop function. onDispose calls it before closing the channel, so
 * frame callbacks stop first. Any frame that still arrives after the close fails trySend and is
 * recycled.
 */
private fun DisposableEffectScope.cameraEffect(
    startCamera: (
        Context,
        LifecycleOwner,
        Int,
        AtomicReference<LabCameraStream>,
        (LabCameraFrame) -> Unit,
        (LiveCameraPhase) -> Unit
    ) -> () -> Unit,
    context: Context,
    owner: LifecycleOwner,
    lens: Int,
    stream: AtomicReference<LabCameraStream>,
    frames: Channel<LabCameraFrame>,
    revisionState: MutableLongState,
    selectingState: MutableState<Boolean>,
    targetState: MutableState<LiveLocalTarget?>,
    frameState: MutableState<LabLiveFrame?>,
    rejectedState: MutableState<Boolean>,
    onPhaseState: State<(LiveCameraPhase) -> Unit>
): DisposableEffectResult {
    val stop = startCamera(
        context,
        owner,
        lens,
        stream,
        { frame ->
            // A frame the channel can't take is dropped and its bitmap freed.
            if (frames.trySend(frame).isFailure) {
                frame.bitmap.recycle()
            }
        },
        { next ->
            if (next != LiveCameraPhase.Running) {
                // Leaving Running bumps the revision, so a pending choose coroutine drops its
                // result. For example, choose captured 4, the phase changes, the revision becomes
                // 5 and the coroutine returns early. The selection, frame and rejection are also
                // wiped.
                setRevision(revisionState, readRevision(revisionState) + 1L)
                setSelecting(selectingState, false)
                setTarget(targetState, null)
                setFrame(frameState, null)
                setRejected(rejectedState, false)
            }
            // The listener runs after the reset, so it already sees the cleared state. The
            // callback is taken from a State at each phase change rather than captured once.
            readOnPhase(onPhaseState)(next)
        }
    )
    return onDispose {
        stop()
        frames.close()
    }
}

private fun DisposableEffectScope.snapshotEffect(
    snapshot: AtomicReference<(() -> Bitmap?)?>,
    stream: AtomicReference<LabCameraStream>,
    phaseState: State<LiveCameraPhase>,
    frameState: MutableState<LabLiveFrame?>,
    targetState: MutableState<LiveLocalTarget?>,
    filmState: State<Film?>
): DisposableEffectResult {
    // The closure yields null unless the stream reports running and the phase is Running. It
    // renders the last live frame with the stream number, the current time, the target and the
    // film id.
    snapshot.set {
        val source = stream.get()
        val frame = if (source.running && readPhase(phaseState) == LiveCameraPhase.Running) readFrame(frameState) else null
        frame?.image(source.number, SystemClock.elapsedRealtime(), readTarget(targetState), readFilm(filmState)?.id, true)
    }
    return onDispose {
        // Clearing the reference on dispose stops later snapshot calls from reaching this
        // composition's state.
        snapshot.set(null)
    }
}

/**
 * Unlike the phase reset in cameraEffect, this leaves the last live frame in place. It only
 * invalidates pending work and drops the selection.
 */
private fun clearTarget(
    revisionState: MutableLongState,
    selectingState: MutableState<Boolean>,
    targetState: MutableState<LiveLocalTarget?>,
    rejectedState: MutableState<Boolean>
) {
    setRevision(revisionState, readRevision(revisionState) + 1L)
    setSelecting(selectingState, false)
    setTarget(targetState, null)
    setRejected(rejectedState, false)
}

private fun reset(
    haptics: HapticFeedback,
    revisionState: MutableLongState,
    selectingState: MutableState<Boolean>,
    targetState: MutableState<LiveLocalTarget?>,
    rejectedState: MutableState<Boolean>
) {
    clearTarget(revisionState, selectingState, targetState, rejectedState)
    // This is the same clearing as a failed or superseded pick, with a tick added for user
    // feedback.
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
}

private fun choose(
    stream: AtomicReference<LabCameraStream>,
    scope: CoroutineScope,
    revisionState: MutableLongState,
    selectingState: MutableState<Boolean>,
    targetState: MutableState<LiveLocalTarget?>,
    rejectedState: MutableState<Boolean>,
    haptics: HapticFeedback,
    frame: LabCameraFrame,
    point: LocalMaskPoint
): Boolean {
    val source = stream.get()
    // A tap is refused, and false is returned, when the stream has stopped or the frame's timing
    // gives an off reason for this stream number at this moment.
    if (!source.running || frame.timing.offReason(source.number, SystemClock.elapsedRealtime()) != null) {
        return false
    }
    // Clearing first increments the revision, and the value read right after is what the coroutine
    // checks. For example, revision 7 becomes 8 and 8 is captured. A second tap makes it 9, so the
    // first coroutine sees 9 ≠ 8 and quits.
    clearTarget(revisionState, selectingState, targetState, rejectedState)
    setSelecting(selectingState, true)
    val revision = readRevision(revisionState)
    scope.launch {
        // A failed load yields a null mask through getOrNull, and that ends as a rejection below.
        val candidate = loadForTryOn { frame.localMask(point) }
        val mask = candidate.getOrNull()
        // A newer selection or a restarted stream makes this result obsolete.
        if (revision != readRevision(revisionState) || source != stream.get()) return@launch
        setSelecting(selectingState, false)
        // Freshness is checked again because the frame may have aged while the mask was computed.
        // A stale frame gets no target even when a mask exists.
        val fresh = frame.timing.offReason(source.number, SystemClock.elapsedRealtime()) == null
        setTarget(targetState, mask?.takeIf { fresh }?.let { LiveLocalTarget(point, it, source.number) })
        // Rejected is true both for a failed mask and for a stale frame, and that decides between
        // the Reject and Confirm haptics.
        setRejected(rejectedState, readTarget(targetState) == null)
        haptics.performHapticFeedback(
            if (readRejected(rejectedState)) HapticFeedbackType.Reject else HapticFeedbackType.Confirm
        )
    }
    // True means a selection was started, not that a mask was found.
    return true
}

/**
 * Same as tapAt except that the started/refused result is returned to the caller.
 */
private fun chooseAt(
    frame: LabCameraFrame,
    stream: AtomicReference<LabCameraStream>,
    scope: CoroutineScope,
    revisionState: MutableLongState,
    selectingState: MutableState<Boolean>,
    targetState: MutableState<LiveLocalTarget?>,
    rejectedState: MutableState<Boolean>,
    haptics: HapticFeedback,
    point: LocalMaskPoint
): Boolean = choose(stream, scope, revisionState, selectingState, targetState, rejectedState, haptics, frame, point)

private fun tapAt(
    frame: LabCameraFrame,
    stream: AtomicReference<LabCameraStream>,
    scope: CoroutineScope,
    revisionState: MutableLongState,
    selectingState: MutableState<Boolean>,
    targetState: MutableState<LiveLocalTarget?>,
    rejectedState: MutableState<Boolean>,
    haptics: HapticFeedback,
    point: LocalMaskPoint
) {
    choose(stream, scope, revisionState, selectingState, targetState, rejectedState, haptics, frame, point)
}

@Composable
private fun ColumnScope.labLiveCameraStatus(
    cameraFrame: LabCameraFrame,
    liveFrame: LabLiveFrame,
    generation: Long,
    bitmap: Bitmap?,
    targetState: MutableState<LiveLocalTarget?>
) {
    val now = SystemClock.elapsedRealtime()
    // A negative capture time is treated as unknown, which prints maskAgeMs as null. Otherwise,
    // capturedAt 1000 and now 1250 give 250.
    val maskAgeMs = cameraFrame.timing.capturedAt.takeIf { it >= 0L }?.let { now - it }
    // The frame's own off reason comes first, then timing, then the identity checks.
    val off = liveFrame.off
        ?: cameraFrame.timing.offReason(generation, now)
        ?: when {
            // These are reference comparisons. A frame built for another target object reports
            // NoLock, and an overlay that isn't this exact bitmap reports NoMask.
            liveFrame.target !== readTarget(targetState) -> LiveMaskOff.NoLock
            liveFrame.overlay !== bitmap -> LiveMaskOff.NoMask
            else -> null
        }
    // toInt truncates, so a confidence of 0.876 prints as 87.
    val confidencePct = (liveFrame.confidence * 100).toInt()
    val overlayShown = liveFrame.overlay === bitmap
    val reason = off?.name ?: ""
    Text(
        text = "{\"generation\":$generation,\"frame\":${cameraFrame.number},\"maskAgeMs\":$maskAgeMs" +
            ",\"confidencePct\":$confidencePct,\"overlay\":$overlayShown,\"reason\":\"$reason\"}",
        style = InUCarType.support
    )
}

/** The device probe's line about the shown frame (BRANCH07_DEVICE_PROBE). */
@Composable
internal fun ColumnScope.LabLiveDiagnostics(raw: LabCameraFrame, preview: LabLiveFrame, number: Long, bitmap: Bitmap?, lock: LiveLocalTarget?) {
    // The state is remembered once and overwritten on each recomposition, so the status line
    // always compares against the current lock.
    val target = remember { mutableStateOf(lock) }
    target.value = lock
    labLiveCameraStatus(raw, preview, number, bitmap, target)
}

/*
 * Turns back-camera frames into try-on results. bindLabCamera binds a CameraX analysis use case,
 * throttles frames, converts them to scaled and rotated bitmaps, and passes each one to onFrame;
 * it also maps camera state to phases stored in the shared stream reference. renderLabLiveFrame
 * takes one such frame, searches for or tracks a target mask, and recolors with the film only when
 * the timing, mask and repositioning checks all pass. The closure returned by bindLabCamera stops
 * everything, and cancelled is checked before each phase change and frame delivery.
 */
package ru.rennono.inucar.feature.tryon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.os.SystemClock
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min

/**
 * Every early return carries a null overlay plus an off reason, and an overlay is produced only on
 * the final path. The input frame bitmap is never recycled here; only a newly recolored bitmap
 * that is then dropped is recycled.
 */
internal suspend fun renderLabLiveFrame(
    frame: LabCameraFrame,
    target: LiveLocalTarget?,
    film: Film?,
    now: () -> Long,
): LabLiveFrame {
    val stream = frame.timing.stream
    // Timing is checked first, so a stale or stopped stream skips all mask work.
    frame.timing.offReason(stream, now())?.let { reason ->
        return LabLiveFrame(
            raw = frame,
            overlay = null,
            off = reason,
            target = target,
            filmId = film?.id,
            confidence = 0.0,
            targetChoices = emptyList(),
        )
    }

    // Without a lock the frame is searched instead, and the choices found are returned so a target
    // can be picked. Ambiguous and Lost map to their own reasons, and every other state maps to
    // NoLock.
    if (target == null) {
        val found = withLabMaskPixels(frame.bitmap, LiveTryOnSearch)
        return LabLiveFrame(
            raw = frame,
            overlay = null,
            off = when (found.state) {
                LiveTarget.Ambiguous -> LiveMaskOff.Ambiguous
                LiveTarget.Lost -> LiveMaskOff.Lost
                else -> LiveMaskOff.NoLock
            },
            target = target,
            filmId = film?.id,
            confidence = 0.0,
            targetChoices = found.choices,
        )
    }

    val mask = withLabMaskPixels(frame.bitmap) { pixels, width, height ->
        target.maskFor(pixels, width, height, stream)
    }
    val confidence = mask?.confidence ?: 0.0
    val targetState = if (mask != null) LiveTarget.Confirmed else LiveTarget.Lost
    // A non-null result means the overlay must stay hidden, for example after the target has
    // moved; a null mask is passed as Lost with no mask.
    val repositioned = liveMaskOffReason(
        LiveMaskEvidence(stream, frame.number, frame.timing.capturedAt, confidence, targetState, mask != null),
        stream,
        frame.number,
        now(),
    )
    // A missing film still returns the measured confidence, so tracking quality is reported even
    // without recoloring.
    if (mask == null || repositioned != null || film == null) {
        return LabLiveFrame(
            raw = frame,
            overlay = null,
            off = repositioned,
            target = target,
            filmId = film?.id,
            confidence = confidence,
            targetChoices = emptyList(),
        )
    }

    val prepared = frame.bitmap.prepareLabFrameMask(mask)
    val recolored = recolorLabFrame(frame.bitmap, prepared, film)
    // If recolorLabFrame returns the input bitmap itself, nothing was recolored, and this case
    // becomes NoMask below.
    val element = recolored.takeIf { it != frame.bitmap }
    // Timing is checked again because masking and recoloring take time; an overlay that is now out
    // of date is recycled instead of returned.
    val reason = frame.timing.offReason(stream, now()) ?: if (element == null) LiveMaskOff.NoMask else null
    if (reason != null) {
        element?.recycle()
        return LabLiveFrame(frame, null, reason, target, film.id, confidence, emptyList())
    }
    return LabLiveFrame(frame, element, null, target, film.id, confidence, emptyList())
}

fun bindLabCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    rotation: Int,
    stream: AtomicReference<LabCameraStream>,
    onFrame: (LabCameraFrame) -> Unit,
    onPhase: (LiveCameraPhase) -> Unit,
): () -> Unit {
    // sensorRealtime stays false until binding reads the timestamp source, so the old-capture
    // check is skipped until then.
    val cancelled = AtomicBoolean(false)
    val sensorRealtime = AtomicBoolean(false)
    // Records the phase with the current elapsed time in the shared stream, then notifies the
    // caller; after cancellation both steps are skipped.
    fun change(phase: LiveCameraPhase) {
        if (cancelled.get()) return
        stream.set(stream.get().update(phase, SystemClock.elapsedRealtimeNanos()))
        onPhase(phase)
    }

    // A camera failure counts as Denied when the CAMERA permission is missing, and as Failed
    // otherwise.
    fun Context.failurePhase(): LiveCameraPhase {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            LiveCameraPhase.Failed
        } else {
            LiveCameraPhase.Denied
        }
    }

    change(LiveCameraPhase.Starting)
    val executor = Executors.newSingleThreadExecutor()
    var provider: ProcessCameraProvider? = null
    var stopObserving: (() -> Unit)? = null
    // number and lastAcceptedMs are used only inside the analyzer, which runs on the single-thread
    // executor.
    var number = 0L
    var lastAcceptedMs = 0L
    val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
        .setTargetRotation(rotation)
        .build()
    analysis.setAnalyzer(executor, ImageAnalysis.Analyzer { image ->
        try {
            val activeStream = stream.get()
            val elapsedNs = SystemClock.elapsedRealtimeNanos()
            val elapsedMs = elapsedNs / 1_000_000L
            val realtime = sensorRealtime.get()
            val timestamp = image.imageInfo.timestamp
            // Capture timestamps are compared with the stream only when the sensor reports the
            // realtime clock base.
            if (realtime && activeStream.isOldCapture(timestamp)) return@Analyzer
            // Analyze at most one frame every 90 ms while the stream is running.
            if (cancelled.get() || !activeStream.running || elapsedMs - lastAcceptedMs < 90L) {
                return@Analyzer
            }
            // The slot is taken before conversion, so a frame whose conversion fails still uses up
            // its 90 ms. For example, after accepting a frame at 1000 ms, a frame at 1050 ms is
            // dropped and one at 1090 ms is accepted.
            lastAcceptedMs = elapsedMs
            val capturedAt = liveCameraCaptureTime(timestamp, elapsedNs, realtime)
            val bitmap = runCatching { image.toLabCameraBitmap() }.getOrNull() ?: return@Analyzer
            // If the stream value changed during conversion, for instance because of a phase
            // update, the frame belongs to an older stream and is discarded.
            if (cancelled.get() || activeStream != stream.get()) {
                bitmap.recycle()
                return@Analyzer
            }
            onFrame(
                LabCameraFrame(
                    bitmap = bitmap,
                    number = ++number,
                    timing = LiveFrameTiming(capturedAt, elapsedMs, activeStream.number),
                ),
            )
        } finally {
            // Closing every image, on every path, lets KEEP_ONLY_LATEST deliver the next frame.
            image.close()
        }
    })

    runCatching { ProcessCameraProvider.getInstance(context) }
        .onSuccess { future ->
            future.addListener(
                Runnable {
                    if (cancelled.get()) return@Runnable
                    runCatching {
                        val cameraProvider = future.get()
                        if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                            change(LiveCameraPhase.Unavailable)
                            return@Runnable
                        }
                        // provider is assigned only after binding succeeds, so teardown unbinds
                        // only a use case that was actually bound.
                        val camera = cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
                        provider = cameraProvider
                        val rawSource = Camera2CameraInfo
                            .from(camera.cameraInfo)
                            .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
                        sensorRealtime.set(
                            rawSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
                        )
                        val liveData = camera.cameraInfo.cameraState
                        val observer = Observer<CameraState> { state ->
                            val phase = when {
                                state.type == CameraState.Type.OPEN && state.error == null -> LiveCameraPhase.Running
                                // Errors listed as recoverable mean a temporary interruption, and
                                // any other error becomes Failed or Denied.
                                state.error?.code in setOf(
                                    CameraState.ERROR_CAMERA_IN_USE,
                                    CameraState.ERROR_MAX_CAMERAS_IN_USE,
                                    CameraState.ERROR_OTHER_RECOVERABLE_ERROR,
                                ) -> LiveCameraPhase.Interrupted
                                state.error != null -> context.failurePhase()
                                state.type == CameraState.Type.PENDING_OPEN -> LiveCameraPhase.Interrupted
                                // Closing or closed counts as an interruption only while the
                                // stream is running; otherwise the result is null and the phase is
                                // left unchanged.
                                stream.get().running && (
                                    state.type == CameraState.Type.CLOSING ||
                                        state.type == CameraState.Type.CLOSED
                                    ) -> LiveCameraPhase.Interrupted
                                else -> null
                            }
                            phase?.let(::change)
                        }
                        liveData.observe(lifecycleOwner, observer)
                        stopObserving = { liveData.removeObserver(observer) }
                    }.onFailure { change(context.failurePhase()) }
                },
                ContextCompat.getMainExecutor(context),
            )
        }
        .onFailure { change(context.failurePhase()) }

    // cancelled is set first so that any later listener or analyzer callback becomes a no-op. Idle
    // is written straight to the stream because change would now return early, so onPhase is not
    // called for Idle.
    return {
        cancelled.set(true)
        stream.set(stream.get().update(LiveCameraPhase.Idle))
        stopObserving?.invoke()
        analysis.clearAnalyzer()
        provider?.unbind(analysis)
        executor.shutdown()
    }
}

/**
 * The intermediate bitmap is recycled when a new bitmap replaced it, or when cropping throws.
 */
private fun ImageProxy.toLabCameraBitmap(): Bitmap {
    val source = toBitmap()
    return try {
        source.labCameraBitmap(cropRect, imageInfo.rotationDegrees)
    } catch (throwable: Throwable) {
        source.recycle()
        throw throwable
    }.also { if (it !== source) source.recycle() }
}

internal fun Bitmap.labCameraBitmap(crop: Rect, rotationDegrees: Int): Bitmap {
    // This caps the longer crop side at 480 px without ever upscaling. For example, a 1920x1080
    // crop gives a scale of 0.25 and a 480x270 result, which becomes 270x480 after a 90 degree
    // rotation; a 320x240 crop keeps a scale of 1.
    val scale = min(1f, 480f / max(crop.width(), crop.height()))
    val matrix = Matrix().apply {
        postScale(scale, scale)
        postRotate(rotationDegrees.toFloat())
    }
    return Bitmap.createBitmap(this, crop.left, crop.top, crop.width(), crop.height(), matrix, true)
}

/*
 * Runs a paper-page scanning flow with three stages: a camera screen that captures on a tap or on
 * its own, a review screen where the user drags the four page corners, and a coordinator that
 * collects the pages. PaperDocumentScanCapture first gets camera permission, then shows
 * PaperCameraScan. Each captured JPEG becomes a ScanCapture and goes to PaperScanReview, which
 * returns rectified bytes to append to the page list. The flow ends with one result on back,
 * cancel, done, camera fallback, a page-limit failure or a third page. An AtomicBoolean flag in
 * each composable keeps camera and permission callbacks that arrive after disposal from touching
 * state.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

/**
 * Used both to name temporary photos and to pick them out for cleanup, so files made under a
 * different prefix would never be deleted.
 */
private const val SCAN_PAGE_PREFIX = "paper-page-"

/**
 * Chip i sets capture.corner to i, so this label order must match the corner order inside
 * ScanQuad.corners.
 */
private val cornerLabels = listOf(R.string.papers_scan_top_left, R.string.papers_scan_top_right, R.string.papers_scan_bottom_right, R.string.papers_scan_bottom_left)

/**
 * Deletes cached page JPEGs whose last change is more than one day old, for example a photo
 * modified 25 hours ago but not one modified 23 hours ago. listFiles returns null when the
 * directory can't be read, and the safe call then skips the deletion; failed deletes are ignored.
 */
fun removeStalePaperPages(context: Context) {
    val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
    context.cacheDir.listFiles { file ->
        file.name.startsWith(SCAN_PAGE_PREFIX) && file.extension == "jpg" && file.lastModified() < cutoff
    }?.forEach(File::delete)
}

/**
 * Shows a live camera preview and captures a page either when the user taps or when analysed
 * frames report a stable quad. Captured JPEG bytes go to onCaptured. If no camera is bound within
 * eight seconds, or binding fails, the take-photo button calls onFallback instead.
 */
@Composable
fun PaperCameraScan(
    onCancel: () -> Unit,
    onFallback: () -> Unit,
    onCaptured: (ByteArray) -> Unit,
    onFinish: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The remembered capture lambda and camera callbacks outlive recompositions, so they read
    // onCaptured through this State to reach the latest callback.
    val capturedAction = rememberUpdatedState(onCaptured)
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    val previewView = remember(context) {
        // COMPATIBLE mode makes PreviewView render through a TextureView instead of a SurfaceView.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    var capture by remember { mutableStateOf<ImageCapture?>(null) }
    var capturing by remember { mutableStateOf(false) }
    var cameraUnavailable by remember { mutableStateOf(false) }
    var capturingError by remember { mutableStateOf(false) }
    // Cleared on dispose; camera callbacks arrive on the main executor possibly after this
    // composable is gone, and check it before touching state.
    val alive = remember { AtomicBoolean(true) }
    // capture and capturing are read from state each time the lambda runs, so they are not
    // remember keys.
    val capturePage: () -> Unit = remember(alive, context, previewView, mainExecutor, scope, haptics, capturedAction) {
        capturePage@{
            val capture = capture
            // Does nothing before the camera is bound, while a capture is already running, or
            // after disposal, so overlapping auto and manual triggers take only one photo.
            if (capture != null && !capturing && alive.get()) {
                capturingError = false
                capturing = true
                // If the temp file can't be created, the error state shows and auto-capture stops
                // until the user taps again.
                val file = try {
                    File.createTempFile(SCAN_PAGE_PREFIX, ".jpg", context.cacheDir)
                } catch (_: Exception) {
                    capturing = false
                    capturingError = true
                    return@capturePage
                }
                // Matches the saved JPEG's orientation to the current display rotation.
                previewView.display?.let { capture.targetRotation = it.rotation }
                try {
                    capture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        mainExecutor,
                        object : ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(result: ImageCapture.OutputFileResults) {
                                // After disposal nobody will consume the photo, so it is removed
                                // at once.
                                if (!alive.get()) { file.delete(); return }
                                scope.launch {
                                    // capturedPage reads and deletes the file, then resets
                                    // capturing and capturingError through these setters.
                                    capturedPage(file, haptics, capturedAction, { capturingError = it }, { capturing = it })
                                }
                            }
                            override fun onError(exception: ImageCaptureException) {
                                file.delete()
                                if (alive.get()) { capturing = false; capturingError = true }
                            }
                        },
                    )
                } catch (_: RuntimeException) {
                    // takePicture can also throw synchronously, and that case must clear capturing
                    // too, or the button would stay disabled.
                    file.delete(); capturing = false; capturingError = true
                }
            }
        }
    }
    // The analyzer is set up once per effect run, so it calls capturePage through this State to
    // get the latest lambda.
    val capturePageAction = rememberUpdatedState(capturePage)

    // Eight-second timeout: if no ImageCapture has been bound by then, the error state shows, and
    // the provider listener ignores a late provider.
    LaunchedEffect(owner, previewView) {
        delay(8_000)
        if (capture == null) cameraUnavailable = true
    }

    DisposableEffect(owner, previewView) {
        // Reset because this effect restarts when owner or previewView changes, and the previous
        // onDispose set the flag to false.
        alive.set(true)
        val analyzerExecutor = Executors.newSingleThreadExecutor()
        val stable = StablePaperCapture()
        // Throttles analysis: with frames at 1000, 1100 and 1160 ms, the first and third are
        // analysed and 1100 is skipped (100 < 150).
        var sampledAt = 0L
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().also { useCase ->
                useCase.setAnalyzer(analyzerExecutor) { image ->
                    try {
                        val now = SystemClock.elapsedRealtime()
                        if (now - sampledAt < 150) return@setAnalyzer
                        sampledAt = now
                        // ImageAnalysis delivers YUV_420_888 by default, so the first plane holds
                        // luminance.
                        val plane = image.planes.first()
                        val start = plane.buffer.position()
                        // Maps normalized coordinates to a byte in the plane: with width 640, x =
                        // 0.5 gives column (0.5 × 639).toInt() = 319. Offsets past the buffer
                        // limit read as 0, and the mask turns the signed byte into 0..255.
                        val detected = detectPaperQuad { x, y ->
                            val row = (y * (image.height - 1)).toInt()
                            val column = (x * (image.width - 1)).toInt()
                            val offset = start + row * plane.rowStride + column * plane.pixelStride
                            if (offset < plane.buffer.limit()) plane.buffer[offset].toInt() and 0xff else 0
                        }
                        // The trigger is posted to the main thread; it is skipped after disposal,
                        // and after a capture error, so auto-capture resumes only once a manual
                        // tap clears the error.
                        if (stable.ready(detected, now)) mainExecutor.execute {
                            if (alive.get() && !capturingError) capturePageAction.value.invoke()
                        }
                    } finally { image.close() }
                }
            }
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        // Set only after a successful bind, so onDispose unbinds only use cases that were really
        // bound.
        var boundProvider: ProcessCameraProvider? = null
        var active = true
        try {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // active is false after disposal, and cameraUnavailable is true once the timeout
                // has fired; both cases skip binding.
                if (!active || cameraUnavailable) return@addListener
                try {
                    val provider = future.get()
                    // Prefers the back camera. If neither camera exists, first throws, and the
                    // catch marks the camera unavailable.
                    val selector = listOf(CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA).first { provider.hasCamera(it) }
                    // capture is assigned last; that assignment enables the button, clears the
                    // loading state and satisfies the timeout check.
                    provider.bindToLifecycle(owner, selector, preview, imageCapture, analysis); boundProvider = provider; capture = imageCapture
                } catch (_: Exception) { cameraUnavailable = true }
            }, mainExecutor)
        } catch (_: Exception) { cameraUnavailable = true }
        onDispose {
            // Flags are cleared first so that in-flight callbacks bail out. Each cleanup step is
            // wrapped separately so one failure doesn't skip the rest.
            active = false; alive.set(false)
            runCatching { analysis.clearAnalyzer() }
            runCatching { boundProvider?.unbind(preview, imageCapture, analysis) }
            runCatching { analyzerExecutor.shutdown() }
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // The preview is removed from layout entirely when no camera could be bound.
        if (!cameraUnavailable) {
            AndroidView(
                factory = { previewView },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        when {
            // An error has priority over loading, so a failed capture shows the error even while
            // capture is non-null.
            cameraUnavailable || capturingError -> InUCarState(InUCarStateKind.Error, stringResource(R.string.papers_try_camera))
            capture == null || capturing -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // Stays enabled when the camera is unavailable so that the user can reach onFallback.
            InUCarButton(stringResource(R.string.papers_take_photo), if (cameraUnavailable) onFallback else capturePage, enabled = cameraUnavailable || (capture != null && !capturing))
            // Done appears only when the caller passes onFinish; it is disabled mid-capture, like
            // Cancel.
            if (onFinish != null) InUCarButton(stringResource(R.string.papers_done), onFinish, style = InUCarButtonStyle.Secondary, enabled = !capturing)
            InUCarButton(stringResource(R.string.papers_cancel), onCancel, style = InUCarButtonStyle.Text, enabled = !capturing)
        }
    }
}

// Reads the saved photo, removes the temporary file and hands the bytes on.
private suspend fun capturedPage(file: File, haptics: androidx.compose.ui.hapticfeedback.HapticFeedback, onCaptured: State<(ByteArray) -> Unit>, onFailure: (Boolean) -> Unit, setCapturing: (Boolean) -> Unit) {
    // The temp file is deleted whether or not the read succeeded; a failed read yields null.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { file.readBytes() }.getOrNull().also { file.delete() }
    }
    // In both branches capturing is cleared last, so the button re-enables only after onCaptured
    // has run.
    if (bytes == null) { onFailure(true); setCapturing(false) } else {
        onFailure(false); haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onCaptured.value(bytes); setCapturing(false)
    }
}

/**
 * Coordinates permission, camera and review to collect up to three pages, and reports exactly one
 * result. success(null) means cancelled, success(pages) is the list, and failure covers a denied
 * permission, an unavailable camera or the page limit.
 */
@Composable
fun PaperDocumentScanCapture(requestPermission: ((Boolean) -> Unit) -> Unit, isCurrent: () -> Boolean, onResult: (Result<List<ByteArray>?>) -> Unit) {
    val context = LocalContext.current; val current = rememberUpdatedState(isCurrent)
    val result = rememberUpdatedState(onResult)
    val alive = remember { AtomicBoolean(true) }
    var permitted by remember { mutableStateOf(!context.needsPapersCameraPermission()) }
    var pages by remember { mutableStateOf(emptyList<ByteArray>()) }
    var scan by remember { mutableStateOf<ScanCapture?>(null) }
    // compareAndSet makes the first finish call win and every later one a no-op. A result is
    // delivered only while isCurrent returns true; otherwise the flow ends silently.
    fun finish(value: Result<List<ByteArray>?>) { if (alive.compareAndSet(true, false) && current.value()) result.value(value) }
    DisposableEffect(Unit) { onDispose { alive.set(false) } }
    // Runs once. A permission answer arriving after disposal, or while not current, is ignored; a
    // denial ends the flow with a SecurityException.
    LaunchedEffect(Unit) { if (!permitted) requestPermission { granted -> if (alive.get() && current.value()) if (granted) permitted = true else finish(Result.failure(SecurityException("Camera permission unavailable"))) } }
    // Back from the camera or the loading state cancels the whole flow; PaperScanReview installs
    // its own handler while it is shown.
    BackHandler { finish(Result.success(null)) }
    when {
        !permitted -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
        // Cancelling review drops that capture and returns to the camera.
        scan != null -> PaperScanReview(scan!!, { scan = null }) {
            // A page rejected by canAddScanPage ends the whole flow with a failure instead of just
            // discarding that page.
            if (!canAddScanPage(pages, it)) finish(Result.failure(IllegalArgumentException("Document scan limit exceeded"))) else {
                pages = pages + it; scan = null
                // The third accepted page finishes automatically; with one or two pages the user
                // returns to the camera, where Done is offered.
                if (pages.size == 3) finish(Result.success(pages))
            }
        }
        else -> PaperCameraScan({ finish(Result.success(null)) }, { finish(Result.failure(IllegalStateException("Camera unavailable"))) }, { scan = ScanCapture("document", it, true) }, pages.takeIf(List<*>::isNotEmpty)?.let { { finish(Result.success(pages)) } })
    }
}

/**
 * Decodes the captured page, seeds a corner quad, and lets the user adjust the corners by
 * dragging, by chips plus sliders, or by resetting. It then rectifies the original bytes in the
 * background and hands the result to onAccept. The quad and selected corner live on the
 * ScanCapture object.
 */
@Composable
fun PaperScanReview(capture: ScanCapture, onCancel: () -> Unit, onAccept: (ByteArray) -> Unit) {
    // Keyed on capture. A suggested quad is applied only when correction is still null, so an
    // existing correction survives a re-entry; a failed decode shows the error state.
    val image by produceState<Result<Bitmap>?>(null, capture) {
        val decoded = withContext(Dispatchers.Default) { decodeCapturedPage(capture) }
        decoded.getOrNull()?.let { bitmap ->
            val suggested = withContext(Dispatchers.Default) { suggestPaperQuad(bitmap) }
            if (capture.correction == null) capture.correction = suggested ?: ScanQuad.fullImage
        }; value = decoded
    }
    // Keyed on capture so that a new capture starts with no busy or error state.
    var accepting by remember(capture) { mutableStateOf(false) }
    var saveError by remember(capture) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Back is ignored while rectification runs.
    BackHandler { if (!accepting) onCancel() }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        PaperSection(R.string.papers_scan_edges)
        val bitmap = image?.getOrNull()
        when {
            // A null result means still decoding; a failed result means decoding failed.
            bitmap == null -> InUCarState(
                if (image == null) InUCarStateKind.Loading else InUCarStateKind.Error,
                stringResource(if (image == null) R.string.papers_loading else R.string.papers_try_camera),
            )
            else -> {
                val gold = InUCarPalette.gold
                val onAccent = InUCarPalette.onAccent
                Box(
                    Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                ) {
                    Image(
                        bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.papers_photo_description),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                    Canvas(
                        Modifier
                            .fillMaxSize()
                            .pointerInput(capture, accepting) {
                                if (!accepting) detectDragGestures(
                                    onDragStart = { start ->
                                        val view = size
                                        val quad = capture.correction ?: ScanQuad.fullImage
                                        capture.corner = quad.corners.indices.minBy {
                                            (Offset(quad.corners[it].x * view.width, quad.corners[it].y * view.height) - start).getDistanceSquared()
                                        }
                                    },
                                    onDrag = { change, _ ->
                                        change.consume()
                                        capture.correction = (capture.correction ?: ScanQuad.fullImage)
                                            .move(capture.corner, change.position.x / size.width, change.position.y / size.height)
                                    },
                                )
                            },
                    ) {
                        // Each edge joins a corner to the next; the modulo closes the shape, so
                        // with four points index 3 joins index 0.
                        val points = (capture.correction ?: ScanQuad.fullImage).corners.map { Offset(it.x * size.width, it.y * size.height) }
                        for (index in points.indices) {
                            drawLine(gold, points[index], points[(index + 1) % points.size], strokeWidth = 3.dp.toPx())
                            drawCircle(onAccent, 8.dp.toPx(), points[index])
                            // The selected corner is drawn with a larger inner dot.
                            drawCircle(gold, (if (index == capture.corner) 6 else 4).dp.toPx(), points[index])
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    cornerLabels.forEachIndexed { index, label -> FilterChip(selected = capture.corner == index, onClick = { capture.corner = index }, label = { Text(stringResource(label)) }, enabled = !accepting) }
                }
                // Sliders edit one axis of the selected corner, keeping the other axis as read
                // during this composition.
                val quad = capture.correction ?: ScanQuad.fullImage; val point = quad.corners[capture.corner]
                val xLabel = stringResource(R.string.papers_scan_horizontal); val yLabel = stringResource(R.string.papers_scan_vertical)
                // Slider's default range is 0..1, which matches the normalized corner coordinates.
                Slider(point.x, { capture.correction = (capture.correction ?: ScanQuad.fullImage).move(capture.corner, it, point.y) }, Modifier.semantics { contentDescription = xLabel }, enabled = !accepting)
                Slider(point.y, { capture.correction = (capture.correction ?: ScanQuad.fullImage).move(capture.corner, point.x, it) }, Modifier.semantics { contentDescription = yLabel }, enabled = !accepting)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            InUCarButton(
                stringResource(
                    when {
                        accepting -> R.string.papers_loading
                        else -> R.string.papers_done
                    },
                ),
                {
                    accepting = true
                    // The quad is captured before launching, so rectification uses the corners as
                    // they were at the tap.
                    val quad = capture.correction ?: ScanQuad.fullImage
                    scope.launch {
                        try {
                            val corrected = withContext(Dispatchers.Default) {
                                // Rectifies the original JPEG bytes, not the decoded preview
                                // bitmap.
                                rectifyPaperScan(capture.bytes, quad)
                            }
                            saveError = false
                            onAccept(corrected)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            saveError = true
                        } finally {
                            // Runs even after onAccept, which may already have replaced this
                            // screen.
                            accepting = false
                        }
                    }
                },
                enabled = bitmap != null && !accepting,
            )
            InUCarButton(stringResource(R.string.papers_cancel), onCancel, style = InUCarButtonStyle.Text, enabled = !accepting)
            // Disabled while accepting, or when correction already equals ScanQuad.fullImage.
            InUCarButton(stringResource(R.string.papers_scan_reset), { capture.correction = ScanQuad.fullImage }, style = InUCarButtonStyle.Text, enabled = !accepting && capture.correction != ScanQuad.fullImage)
        }
        // Shown below the buttons after a failed rectification; pressing Done again retries.
        if (saveError) InUCarState(InUCarStateKind.Error, stringResource(R.string.papers_try_camera))
    }
}

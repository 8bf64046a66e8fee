/*
 * Captures, prepares, shows and shares expense receipt files. A camera capture writes into a temp
 * file in a pruned cache folder, exposed through a FileProvider URI, and `receiptCaptureResult`
 * decides whether to keep it. Before upload, the picked file is turned into JPEG bytes that are
 * either passed through or re-encoded. `ExpenseReceiptCard` observes stored receipt bytes by hash
 * and opens a secure full-screen preview, which renders them as a PDF or a zoomable bitmap. Most
 * actions check `host.isCurrent()` before they change state, so results that arrive late are
 * ignored.
 */
package ru.rennono.inucar.feature.expenses

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PdfPreview
import ru.rennono.inucar.feature.papers.documents.PdfPreviewLabels
import ru.rennono.inucar.feature.papers.documents.ZoomPaperImage
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.feature.service.ServiceTakePicture
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * Upper bound of 40 × 1024 × 1024 = 41,943,040 bytes. It applies both to a JPEG passed through
 * unchanged and to re-encoded output.
 */
private const val receiptLimit = 40L * 1024L * 1024L

/**
 * Makes sure the cache folder exists and returns it. `check` throws `IllegalStateException` when
 * the folder can't be created. Each call also prunes entries that start with "expenses-" and are
 * older than 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
 */
internal fun expenseCache(context: Context): File {
    val folder = File(context.cacheDir, "garage-camera")
    check(folder.isDirectory || folder.mkdirs())
    val cutoff = System.currentTimeMillis() - 2L * 24L * 60L * 60L * 1_000L
    for (file in folder.listFiles().orEmpty()) {
        if (file.name.startsWith("expenses-") && file.lastModified() < cutoff) {
            // Entries named "expenses-csv-" are removed recursively. Other entries use a plain
            // `delete`, which fails on a non-empty directory.
            if (file.name.startsWith("expenses-csv-")) file.deleteRecursively() else file.delete()
        }
    }
    return folder
}

/**
 * The authority is the package name plus ".garage.photos". `getUriForFile` throws when the file
 * lies outside the paths configured for that authority.
 */
internal fun expenseFileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.garage.photos", file)

/**
 * The order of the checks matters. A capture that is cancelled or arrives after the host stopped
 * being current is Cancelled even when its file is empty. For example, (true, true, 0) gives
 * Empty, and (true, false, 5000) gives Cancelled.
 */
internal fun receiptCaptureResult(
    currentScope: Boolean,
    captured: Boolean,
    bytes: Long,
): ReceiptCaptureResult = when {
    !currentScope || !captured -> ReceiptCaptureResult.Cancelled
    bytes <= 0L -> ReceiptCaptureResult.Empty
    else -> ReceiptCaptureResult.Accepted
}

/**
 * Keeps the capture state in remembered values and returns a snapshot along with the discard and
 * launch callbacks. The launch path sets `pendingPath`, and the camera result consumes it in
 * `outcome`.
 */
@Composable
internal fun rememberExpenseReceiptCapture(): ExpenseReceiptCapture {
    val context = LocalContext.current
    val host = LocalServiceHost.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Path of the accepted capture. It is saveable, so it survives recreation, and it is replaced
    // only after the older file has been deleted.
    val selectedPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Path of the temp file the camera is writing to. It is saveable, so a result delivered after
    // recreation can still find its file.
    val pendingPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Shows the failure dialog when it is true.
    val empty = rememberSaveable { mutableStateOf(false) }
    // Set while a camera request is in flight so a second launch is ignored.
    val permissionPending = remember { mutableStateOf(false) }
    // Counter passed out as `returnCount`. It is bumped after an accepted capture, after a
    // cancelled capture while the host is current, and when the failure dialog closes.
    val anchor = remember { mutableIntStateOf(0) }

    // The contract is remembered so the launcher keeps the same instance across recompositions.
    val picture = remember { ServiceTakePicture() }

    // Acts only when a pending file exists, and clears it first so `busy` drops at once. A missing
    // file reports length 0, so it is classified as Empty.
    val outcome: (Boolean) -> Unit = { captured ->
        pendingPath.value?.let { raw ->
            val file = File(raw)
            pendingPath.value = null
            val live = host.isCurrent()
            when (receiptCaptureResult(live, captured, file.length())) {
                ReceiptCaptureResult.Accepted -> {
                    // Only one selected file is kept on disk, because the previous capture is
                    // deleted when a new one is accepted.
                    selectedPath.value?.let { File(it).delete() }
                    selectedPath.value = file.path
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    anchor.intValue++
                }
                ReceiptCaptureResult.Empty -> {
                    file.delete()
                    empty.value = true
                }
                ReceiptCaptureResult.Cancelled -> {
                    file.delete()
                    // A cancelled result only counts as a return when the host is still current.
                    if (live) anchor.intValue++
                }
            }
        }
    }

    val capture = rememberLauncherForActivityResult(picture, outcome)

    if (empty.value) {
        // Closing the dialog also bumps the counter, so a failed capture still registers as a
        // return.
        val close = remember<() -> Unit>(empty) { { empty.value = false; anchor.intValue++ } }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.expenses_close),
                    onClick = close,
                    style = InUCarButtonStyle.Text,
                )
            },
            title = { Text(stringResource(R.string.expenses_receipt_failure)) },
        )
    }

    val selected = selectedPath.value
    // Busy covers both stages: waiting for the permission reply and waiting for the camera result.
    val busy = pendingPath.value != null || permissionPending.value
    val priorAnchor = anchor.intValue
    // Discarding deletes the selected file from disk as well as clearing the path.
    val clear = remember(selectedPath) {
        { selectedPath.value?.let { File(it).delete() }; selectedPath.value = null }
    }

    val launch = remember(pendingPath, host, scope, empty, context, capture) {
        {
            // Ignores taps while a capture or permission request is already in flight, or when the
            // host isn't current.
            if (pendingPath.value == null && !permissionPending.value && host.isCurrent()) {
                permissionPending.value = true
                // The permission reply may arrive later, so `host.isCurrent()` is checked again
                // before a file is created.
                val reply: (Boolean) -> Unit = { granted ->
                    scope.launch {
                        try {
                            if (granted && host.isCurrent()) {
                                val file = withContext(Dispatchers.IO) {
                                    // Creating the file goes through `expenseCache`, which also
                                    // prunes old entries; this runs on the IO dispatcher.
                                    File.createTempFile("expenses-", ".jpg", expenseCache(context))
                                }
                                // The path is stored before launching so `outcome` can find the
                                // file when the camera returns.
                                pendingPath.value = file.path
                                // If the launch or URI creation throws, the empty file is deleted
                                // and the failure dialog is shown instead.
                                runCatching { capture.launch(expenseFileUri(context, file)) }.onFailure {
                                    file.delete()
                                    pendingPath.value = null
                                    empty.value = true
                                }
                            }
                        } catch (_: IOException) {
                            // A capture file that cannot be created shows the same failure dialog.
                            empty.value = true
                        } finally {
                            // Runs on every path, including a denied permission, so later launches
                            // are no longer blocked.
                            permissionPending.value = false
                        }
                    }
                }
                val requestCamera = host.requestCamera
                // A host without a camera request hook is treated as having granted permission.
                if (requestCamera != null) requestCamera(reply) else reply(true)
            }
        }
    }

    return ExpenseReceiptCapture(selected, busy, discard = clear, launch = launch, returnCount = priorAnchor)
}

/** A JPEG copy of the picked receipt beside it, ready for upload; null when it can't be read. */
internal suspend fun prepareReceiptUpload(path: String): String? {
    // Returns null when the receipt can't be read or converted.
    val bytes = readExpenseReceipt(path) ?: return null
    return withContext(Dispatchers.IO) {
        // The bytes go into a new "receipt-" temp file in the same directory as the source, and
        // the source is left in place. Write errors propagate to the caller.
        File.createTempFile("receipt-", ".jpg", File(path).parentFile).apply { writeBytes(bytes) }.path
    }
}

internal suspend fun readExpenseReceipt(path: String): ByteArray? = withContext(Dispatchers.IO) {
    val source = File(path)
    // A path that isn't a regular file yields null. All decoding runs on the IO dispatcher.
    if (source.isFile) receiptJpeg(source) else null
}

// The file's own bytes when it is already a JPEG within the limit, otherwise a downsampled JPEG re-encode.
private fun receiptJpeg(source: File): ByteArray? {
    // Files shorter than 4 bytes are rejected before any decoding.
    if (source.length() < 4L) return null
    // Reads only the first two bytes and checks for the JPEG start marker FF D8.
    val sourceStartsWithJpegMarker = FileInputStream(source).use { stream ->
        stream.read() == 0xFF && stream.read() == 0xD8
    }
    // A bounds-only decode reads the image size without allocating pixels. Data that can't be
    // decoded leaves a non-positive width or height, which returns null.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(source.path, bounds)
    val width = bounds.outWidth.takeIf { it > 0 } ?: return null
    val height = bounds.outHeight.takeIf { it > 0 } ?: return null
    // A readable JPEG within the limit is returned byte for byte, without re-encoding.
    if (sourceStartsWithJpegMarker && source.length() <= receiptLimit) return source.readBytes()
    var sample = 1
    // Doubles the sample until the longest side fits within 4096. For example, 10000×6000 gives
    // 10000, then 5000, then 2500, so sample is 4.
    while (max(width, height) / sample > 4_096) sample *= 2
    val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    return try {
        // Quality-90 output is accepted only if compression succeeds and produces between 1 byte
        // and the limit.
        ByteArrayOutputStream().use { output ->
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output) &&
                output.size().toLong() in 1L..receiptLimit
            ) {
                output.toByteArray()
            } else {
                null
            }
        }
    } finally {
        // Releases the decoded bitmap's memory whether or not encoding succeeded.
        bitmap.recycle()
    }
}

@Composable
internal fun ExpenseReceiptCard(expense: Expense, repo: ExpenseRepository, failed: Boolean) {
    val context = LocalContext.current
    val host = LocalServiceHost.current
    val sha = expense.photoSha
    // With no hash there is nothing to load, so the state starts and stays Missing.
    val initial: ReceiptBlob = if (sha == null) ReceiptBlob.Missing else ReceiptBlob.Loading
    val retry = remember(repo, sha) { mutableIntStateOf(0) }
    // Keying on the retry counter restarts `produceState`, so a retry begins again at Loading and
    // collects a fresh flow.
    val blob by key(repo, sha, retry.intValue) {
        produceState(initial) {
            if (sha == null) return@produceState
            repo.observeReceipt(sha)
                .map { bytes -> if (bytes == null) ReceiptBlob.Missing else ReceiptBlob.Ready(bytes) }
                .catch { emit(ReceiptBlob.Failed) }
                .collect { value = it }
        }
    }
    val media = blob as? ReceiptBlob.Ready
    // Saveable per expense and hash, so an open preview survives recreation.
    val preview = rememberSaveable(expense.id, sha) { mutableStateOf(false) }
    // Counts preview closes. Each close triggers the effect below to return focus to the Open
    // button.
    val opener = remember(expense.id, sha) { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(opener.intValue) {
        if (opener.intValue > 0 && media != null) {
            // Waits one frame so the button is placed again before focus is requested. The initial
            // value 0 requests no focus.
            withFrameNanos { }
            focus.requestFocus()
        }
    }
    val confirmRemove = remember { mutableStateOf(false) }
    val saveFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    ExpenseCard {
        ExpenseHeading(stringResource(R.string.expenses_receipt))
        when (blob) {
            is ReceiptBlob.Ready -> {
                // Opening is ignored when the host isn't current.
                val open = remember(host, preview) { { if (host.isCurrent()) preview.value = true } }
                InUCarButton(
                    text = stringResource(R.string.expenses_receipt_open),
                    onClick = open,
                    modifier = Modifier.focusRequester(focus),
                    style = InUCarButtonStyle.Secondary,
                )
                TextButton(onClick = { confirmRemove.value = true }) {
                    Text(stringResource(R.string.expenses_receipt_remove))
                }
            }
            ReceiptBlob.Loading ->
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.expenses_receipt_loading))
            ReceiptBlob.Missing -> {
                if (sha == null) {
                    ExpenseQuiet(stringResource(R.string.expenses_receipt_none))
                } else {
                    // A stored hash with no bytes is shown as offline only when the connectivity
                    // check finds no active network. Otherwise it shows the unavailable state.
                    val connectivity = context.getSystemService(ConnectivityManager::class.java)
                    // Only a missing active network counts as offline; a failed check does not.
                    val confirmedOffline =
                        connectivity?.runCatching { activeNetwork == null }?.getOrDefault(false) == true
                    if (confirmedOffline) {
                        InUCarState(
                            kind = InUCarStateKind.Offline,
                            message = stringResource(R.string.offline_local),
                            action = InUCarStateAction(
                                label = stringResource(R.string.expenses_retry),
                                onClick = { retry.intValue++ },
                            ),
                        )
                    } else {
                        ReceiptUnavailable { retry.intValue++ }
                    }
                }
            }
            ReceiptBlob.Failed -> ReceiptUnavailable { retry.intValue++ }
        }
        // The caller's failure flag adds a quiet failure line under whichever state is shown.
        if (failed) ExpenseQuiet(stringResource(R.string.expenses_receipt_failure))
    }

    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove.value = false
                        scope.launch {
                            // Any exception from the removal counts as a failure. The save-failure
                            // dialog only appears if the host is still current.
                            val removed = runCatching { repo.removeReceipt(expense.id, expense.photo, expense.photoSha) }.isSuccess
                            if (!removed && host.isCurrent()) saveFailed.value = true
                        }
                    },
                ) {
                    Text(stringResource(R.string.expenses_receipt_remove))
                }
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.expenses_leave),
                    onClick = { confirmRemove.value = false },
                    style = InUCarButtonStyle.Text,
                )
            },
            title = { Text(stringResource(R.string.expenses_receipt_remove_title)) },
        )
    }

    if (saveFailed.value) {
        ExpenseSaveFailure { saveFailed.value = false }
    }

    // The preview needs loaded bytes and a current host. Closing it bumps `opener` to restore
    // focus.
    if (preview.value && media != null && host.isCurrent()) {
        ReceiptPreview(expense.title(), media.bytes) {
            preview.value = false
            opener.intValue++
        }
    }
}

// Error state for a receipt that cannot be shown, with an optional Retry action.
@Composable
private fun ReceiptUnavailable(onRetry: (() -> Unit)? = null) {
    InUCarState(
        kind = InUCarStateKind.Error,
        message = stringResource(R.string.expenses_receipt_preview_unavailable),
        action = onRetry?.let {
            InUCarStateAction(label = stringResource(R.string.expenses_retry), onClick = it)
        },
    )
}

internal fun isReceiptPdf(bytes: ByteArray): Boolean =
    bytes.size >= 5 && bytes.decodeToString(0, 5) == "%PDF-"

// Full-screen secure dialog with the receipt title, a Done button and the receipt itself.
@Composable
private fun ReceiptPreview(title: String, bytes: ByteArray, onClose: () -> Unit) {
    // `SecureOn` sets the window's secure flag, which blocks screenshots of the receipt. Turning
    // off the platform default width lets the dialog fill the screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        InUCarWarmCanvas(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(InUCarSpacing.pageInset),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    InUCarButton(
                        text = stringResource(R.string.expenses_done),
                        onClick = onClose,
                        style = InUCarButtonStyle.Text,
                    )
                    // The weight gives the title whatever width remains after the Done button.
                    Box(Modifier.weight(1f)) {
                        ExpenseHeading(title)
                    }
                }
                // The weighted box lets the receipt fill the height left under the header row.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    ExpenseReceiptPreview(bytes)
                }
            }
        }
    }
}

@Composable
private fun ExpenseReceiptPreview(bytes: ByteArray) {
    // Only the PDF header decides the renderer. Every other format is tried as a bitmap.
    val pdf = remember(bytes) { isReceiptPdf(bytes) }
    if (pdf) {
        PdfPreview(
            bytes = bytes,
            locked = true,
            unavailable = R.string.expenses_receipt_preview_unavailable,
            labels = PdfPreviewLabels(
                loading = R.string.expenses_receipt_loading,
                page = R.string.expenses_receipt_page,
                previous = R.string.expenses_receipt_prev,
                next = R.string.expenses_receipt_next,
            ),
        )
        return
    }
    // A null result means decoding is still running. Keying on the bytes restarts decoding when
    // they change.
    val image = key(bytes) {
        produceState<Result<Bitmap>?>(null) {
            value = withContext(Dispatchers.IO) {
                // `checkNotNull` turns an undecodable image into a failed `Result`, which is shown
                // as unavailable.
                runCatching { checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) }
            }
        }
    }.value
    val bitmap = image?.getOrNull()
    when {
        image == null -> ReceiptPreviewLoading()
        bitmap == null -> ReceiptPreviewUnavailable()
        else -> ZoomPaperImage(
            bitmap = bitmap,
            modifier = Modifier.fillMaxSize(),
            contentDescription = stringResource(R.string.expenses_receipt),
        )
    }
}

@Composable
private fun ReceiptPreviewLoading() {
    InUCarMediaSkeleton(
        modifier = Modifier.fillMaxSize(),
        caption = stringResource(R.string.expenses_receipt_loading),
    )
}

@Composable
private fun ReceiptPreviewUnavailable() {
    InUCarState(
        kind = InUCarStateKind.Error,
        message = stringResource(R.string.expenses_receipt_preview_unavailable),
    )
}

internal fun shareCsv(context: Context, file: File, label: String) {
    // The URI comes from the same FileProvider authority as camera captures.
    val uri = expenseFileUri(context, file)
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData lets the read grant cover the shared stream.
                clipData = ClipData.newRawUri(label, uri)
                // Grants the receiving app read access to the CSV URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            label,
        ),
    )
}

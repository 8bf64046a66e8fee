/*
 * Supplies the pieces used to preview service attachments: a composable offline flag that follows
 * the device's default network, loading and error placeholders, and PDF helpers. A PDF is opened
 * by writing its bytes to a temporary cache file, handing a read-only descriptor to PdfRenderer,
 * and deleting the file. Pages are then rendered on the IO dispatcher, one page at a time per
 * renderer, into white bitmaps, with the page text added on API 35 and up. Imports run items in
 * order and stop at the first failure.
 */
package ru.rennono.inucar.feature.service

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

@Composable
private fun rememberServiceAttachmentOffline(): Boolean {
    val context = LocalContext.current
    // If the connectivity service is missing, the function returns false, so a device without it
    // is treated as online.
    val manager = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
        ?: return false
    // The state is seeded from the current active network, so the first frame has a value before
    // any callback fires.
    val offline = remember(manager) { mutableStateOf(offlineNow(manager)) }
    DisposableEffect(manager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                offline.value = false
            }
            override fun onLost(network: Network) {
                // Losing a network re-checks the active network instead of assuming the device is
                // offline.
                offline.value = offlineNow(manager)
            }
            override fun onUnavailable() {
                offline.value = true
            }
        }
        // A failed registration is swallowed; the flag keeps its seeded value, and nothing is
        // unregistered on dispose.
        val registered = runCatching {
            manager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        }.isSuccess
        // Re-reads the state after registering, to catch a change that happened between seeding
        // and registration.
        if (registered) offline.value = offlineNow(manager)
        onDispose {
            if (registered) runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }
    return offline.value
}

private fun offlineNow(manager: ConnectivityManager) =
    runCatching { manager.activeNetwork == null }.getOrDefault(false)

@Composable
private fun AttachmentPreviewLoading() {
    InUCarMediaSkeleton(
        Modifier.fillMaxSize(),
        stringResource(R.string.service_paper_loading),
    )
}

@Composable
private fun AttachmentPreviewUnavailable(
    image: Boolean = false,
    action: InUCarStateAction? = null,
    openFailure: OriginalOpenFailure? = null,
    scroll: Boolean = true,
) {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(if (image) R.string.service_photo_preview_unavailable else R.string.service_paper_preview_unavailable),
        Modifier.padding(InUCarSpacing.M)
            .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
        message = when {
            // A no-viewer failure takes precedence over the image message; a non-image preview
            // without that failure shows no message.
            openFailure == OriginalOpenFailure.NoViewer -> stringResource(R.string.service_attachment_no_viewer)
            image -> stringResource(R.string.service_paper_unreadable)
            else -> null
        },
        action = action,
    )
}

internal fun openAttachmentPdf(cache: File, bytes: ByteArray): PdfRenderer {
    // The file is deleted in finally, so it is removed on both success and failure; once it is
    // open, the renderer reads through its descriptor.
    val file = File.createTempFile("service-preview-", ".pdf", cache)
    try {
        file.writeBytes(bytes)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return try {
            PdfRenderer(descriptor)
        } catch (error: Exception) {
            // The descriptor is closed here only when the renderer cannot be built; otherwise the
            // returned renderer holds it.
            descriptor.close()
            throw error
        }
    } finally {
        file.delete()
    }
}

@RequiresApi(35)
private fun PdfRenderer.Page.attachmentPdfText() = runCatching {
    // Blank text and any thrown error both give null.
    textContents.joinToString("\n") { it.text }.ifBlank { null }
}.getOrNull()

internal suspend fun PdfRenderer.renderAttachmentPdfPage(index: Int) =
    withContext(Dispatchers.IO) {
        // Locking on the renderer serializes calls, so two pages of the same renderer are never
        // open at once.
        synchronized(this@renderAttachmentPdfPage) {
            openPage(index).use { page ->
                // Scale so the longer side is 2048 px.
                val scale = 2048.0 /
                    maxOf(page.width, page.height)
                // For a 612×792 page, the scale is 2048/792 ≈ 2.586, giving a 1582×2048 bitmap;
                // coerceAtLeast keeps each side at least 1 px.
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                )
                // Filling with white first means areas the page leaves unpainted show as white
                // rather than transparent.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                AttachmentPdfPage(
                    bitmap,
                    if (Build.VERSION.SDK_INT >= 35) page.attachmentPdfText() else null,
                )
            }
        }
    }

internal suspend fun <T> importServiceAttachments(
    items: List<T>,
    put: suspend (T) -> AttachmentImportFailure?,
): AttachmentImportFailure? {
    // The first non-null failure is returned at once, and later items are not attempted; an empty
    // list returns null.
    for (item in items) put(item)?.let { return it }
    return null
}

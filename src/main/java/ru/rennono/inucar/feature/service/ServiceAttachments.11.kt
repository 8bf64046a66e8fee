package ru.rennono.inucar.feature.service

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.Regex
import kotlin.sequences.map
import kotlin.sequences.sequenceOf
import kotlin.text.substringAfterLast

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AttachmentZoomImage(bitmap: Bitmap, description: String) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on the bitmap and box size, so a new image or a resized box resets zoom and pan to the
    // default viewport.
    var viewport by remember(bitmap, size) {
        mutableStateOf(ServiceAttachmentViewport())
    }
    val transform = rememberTransformableState { zoomChange, panChange, _ ->
        viewport = viewport.transformed(
            zoomChange,
            panChange,
            size,
            IntSize(bitmap.width, bitmap.height)
        )
    }
    // Panning is only accepted while zoomed past 1, so at fit scale the box reacts to pinch only.
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { size = it }
            .transformable(
                state = transform,
                canPan = { viewport.scale > 1f }
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(), contentDescription = description,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling is about the layer centre; the offset is in pixels.
                    scaleX = viewport.scale
                    scaleY = viewport.scale
                    translationX = viewport.offset.x
                    translationY = viewport.offset.y
                },
            contentScale = ContentScale.Fit
        )
    }
}

private fun pdfPageLaunchFirst(scope: CoroutineScope, state: androidx.compose.foundation.pager.PagerState, targetPage: Int): Unit =
    run { scope.launch { state.scrollToPage(targetPage) } }

private fun pdfPageLaunchSecond(scope: CoroutineScope, state: androidx.compose.foundation.pager.PagerState, targetPage: Int): Unit =
    run { scope.launch { state.scrollToPage(targetPage) } }

/**
 * Never offered for non-local sources, whatever the format.
 */
internal fun serviceOffersOriginal(
    format: ServicePreviewFormat,
    localSource: Boolean,
    previewFailed: Boolean
): Boolean = localSource &&
    (previewFailed ||
        serviceShowsOriginalFirst(format) ||
        format == ServicePreviewFormat.Unsupported)

/**
 * A kind of "pdf" wins over any extension; unlisted extensions fall back to the system table, then
 * to a generic type.
 */
internal fun serviceOriginalMimeType(
    kind: String,
    extension: String?,
    systemMime: (String) -> String?
): String = when {
    kind == "pdf" -> "application/pdf"
    extension == "txt" -> "text/plain"
    extension == "csv" -> "text/csv"
    extension == "docx" ->
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

    extension == "odt" -> "application/vnd.oasis.opendocument.text"
    extension == "xlsx" ->
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    else -> extension?.let(systemMime)
        ?: if (kind == "image") "image/*" else "application/octet-stream"
}

internal fun serviceOriginalIntent(
    context: Context,
    file: File,
    name: String,
    kind: String,
    extension: String?
): Intent {
    // The authority must match the FileProvider declared for this package; the URI carries name as
    // its display name.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.garage.photos", file, name
    )
    val mimeType = serviceOriginalMimeType(
        kind, extension, MimeTypeMap.getSingleton()::getMimeTypeFromExtension
    )
    return Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).apply {
        // Puts the URI in ClipData as well, so the read grant also reaches receivers that read it
        // from there.
        clipData = ClipData.newRawUri(name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * The file is deleted in finally, so it goes even when revoking throws; a null URI skips revoking.
 */
internal fun releaseServiceOriginal(context: Context, file: File, uri: Uri?) {
    try {
        uri?.let { context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    } catch (e: SecurityException) {
        // Revoking is best effort; the file is deleted either way.
    } finally {
        file.delete()
    }
}

internal fun serviceAttachmentExtension(fileName: String, displayName: String): String? {
    return sequenceOf(fileName, displayName).map {
        // With no dot the default "" fails the pattern below, so the display name is tried next;
        // "scan.PDF" gives "pdf", "a.tar.gz" gives "gz".
        it.substringAfterLast('.', "").lowercase(Locale.ROOT)
    }.firstOrNull { it.matches(Regex("[a-z0-9]{1,10}")) }
}

/*
 * Drives a produceState value through the preview of one service attachment. Missing bytes and
 * unsupported formats end at once. Otherwise it shows Loading, then decodes PDF, image, office or
 * text content. A PDF renderer is opened on the IO dispatcher and held while the producer runs,
 * and the finally block closes it on every exit. Decode errors become DecodeFailed, while
 * cancellation still propagates.
 */
package ru.rennono.inucar.feature.service

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.ProduceStateScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import ru.rennono.inucar.ui.decodeGaragePhoto

internal suspend fun ProduceStateScope<AttachmentPreviewState>.loadAttachmentPreview(
    bytes: ByteArray?,
    format: ServicePreviewFormat,
    cache: File?,
    extension: String?,
) {
    if (bytes == null) {
        value = AttachmentPreviewState.SourceMissing
        return
    }
    if (format == ServicePreviewFormat.Unsupported) {
        value = AttachmentPreviewState.OriginalOnly
        return
    }
    value = AttachmentPreviewState.Loading
    var opened: PdfRenderer? = null
    // Closing runs under NonCancellable because it is reached after the producer is cancelled; a
    // plain withContext would throw at once and leave the renderer open.
    suspend fun closeOpened() {
        opened?.let { renderer ->
            withContext(NonCancellable + Dispatchers.IO) { closePdf(renderer) }
        }
    }
    try {
        when (format) {
            ServicePreviewFormat.Pdf -> {
                // A null cache throws NullPointerException here, which the generic catch turns
                // into DecodeFailed.
                val renderer = withContext(Dispatchers.IO) { openAttachmentPdf(cache!!, bytes).also { opened = it } }
                if (renderer.pageCount > 0) {
                    value = AttachmentPreviewState.Document(renderer, renderer.pageCount)
                    // Keep the renderer open for as long as the document is shown.
                    awaitCancellation()
                } else {
                    // A PDF with zero pages counts as undecodable, and the renderer is still
                    // closed in finally.
                    value = AttachmentPreviewState.DecodeFailed
                }
            }
            ServicePreviewFormat.Image -> {
                val bitmap = decodeGaragePhoto(bytes)
                value = bitmap?.let(AttachmentPreviewState::Photo) ?: AttachmentPreviewState.DecodeFailed
            }
            else -> {
                val lines = withContext(Dispatchers.Default) {
                    if (format == ServicePreviewFormat.Office) {
                        // A null extension skips decoding, so lines stays null and the fallback
                        // below applies.
                        extension?.let { decodeServiceOfficePreview(bytes, it) }
                    } else {
                        decodeServicePreviewText(bytes)
                    }
                }
                value = lines?.let(AttachmentPreviewState::TextDocument)
                    ?: if (serviceShowsOriginalFirst(format)) {
                        AttachmentPreviewState.OriginalOnly
                    } else {
                        AttachmentPreviewState.DecodeFailed
                    }
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is propagated rather than reported as a decode failure.
        throw cancelled
    } catch (e: Exception) {
        value = AttachmentPreviewState.DecodeFailed
    } finally {
        closeOpened()
    }
}

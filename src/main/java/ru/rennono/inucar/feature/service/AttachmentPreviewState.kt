/*
 * Closed set of states for an attachment preview: loading, a decoded photo, an open PDF renderer
 * with its page count, text lines, or one of three states that carry no data.
 */
package ru.rennono.inucar.feature.service

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer

internal sealed interface AttachmentPreviewState {
    data object Loading : AttachmentPreviewState
    data class Photo(val bitmap: Bitmap) : AttachmentPreviewState
    data class Document(val renderer: PdfRenderer, val pages: Int) : AttachmentPreviewState
    data class TextDocument(val lines: List<String>) : AttachmentPreviewState
    data object SourceMissing : AttachmentPreviewState
    data object OriginalOnly : AttachmentPreviewState
    data object DecodeFailed : AttachmentPreviewState
}

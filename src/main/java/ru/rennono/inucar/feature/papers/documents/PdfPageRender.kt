/*
 * Renders one PDF page to a bitmap Result while locking the renderer, since PdfRenderer allows
 * only one open page at a time.
 */
package ru.rennono.inucar.feature.papers.documents

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import ru.rennono.inucar.feature.studiowork.renderStudioPdfPage

internal fun PdfRenderer.renderPdfPageResult(index: Int): Result<Bitmap> =
    synchronized(this) {
        runCatching {
            openPage(index).use { page -> renderStudioPdfPage(page, 1, 1500) }
        }
    }

/*
 * Opens the paper PDF inside a produceState block and exposes the renderer through the caller's
 * ref. It then publishes the renderer and its page count as the state value.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.ProduceStateScope
import kotlin.jvm.internal.Ref

internal fun ProduceStateScope<PDFOpen?>.openPdfPreview(
    context: Context,
    bytes: ByteArray,
    opened: Ref.ObjectRef<PdfRenderer?>,
) {
    val renderer = openPaperPdf(context, bytes)
    opened.element = renderer
    value =
        PDFOpen(
            renderer = renderer,
            count = renderer.pageCount,
        )
}

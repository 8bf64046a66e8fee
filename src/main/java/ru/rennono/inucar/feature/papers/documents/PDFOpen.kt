/*
 * Pairs an optional PdfRenderer with a page count.
 */
package ru.rennono.inucar.feature.papers.documents

import android.graphics.pdf.PdfRenderer

internal data class PDFOpen(val renderer: PdfRenderer?, val count: Int)

package ru.rennono.inucar.feature.service

import android.graphics.pdf.PdfRenderer

// Closes the renderer while holding its lock.
internal fun closePdf(pdf: PdfRenderer) {
    // Close waits for any block synchronized on the same renderer.
    synchronized(pdf) { pdf.close() }
}

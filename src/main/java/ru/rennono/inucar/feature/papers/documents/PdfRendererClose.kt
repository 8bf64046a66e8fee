/*
 * Closes a renderer under the same lock as page rendering, so closing waits for any render in
 * progress.
 */
package ru.rennono.inucar.feature.papers.documents

import android.graphics.pdf.PdfRenderer

internal fun PdfRenderer.closePdfRendererResult(): Result<Unit> =
    synchronized(this) {
        runCatching { close() }
    }

/*
 * Holds a parsed page and works out where a second page is drawn on it. overlayMatrix returns six
 * numbers for a PDF transformation matrix that pins the overlay's top edge to the page's top as
 * seen after rotation; the overlay must start at origin zero and be unrotated.
 */
package ru.rennono.inucar.feature.studiowork

internal data class PdfPageDictionary(
    val reference: PdfReference,
    val dictionary: PdfDictionary,
    val contents: List<PdfReference>,
    val resources: PdfValue?,
    val mediaBox: PdfArray,
    val rotation: Int,
) {
    fun overlayMatrix(overlay: PdfPageDictionary): String {
        val (x0, y0, x1, y1) = mediaBox.values.map { it.number() }
        val (sx0, sy0, _, sy1) = overlay.mediaBox.values.map { it.number() }
        pdfRequire(sx0 == 0.0 && sy0 == 0.0 && overlay.rotation == 0)
        // Places the overlay at the top of the page, following the page rotation
        val values = when (rotation) {
            // Example: a page box of 0 0 612 792 and an overlay 100 high give 1 0 0 1 0 692.
            0 -> listOf(1.0, 0.0, 0.0, 1.0, x0, y1 - sy1)
            90 -> listOf(0.0, 1.0, -1.0, 0.0, x0 + sy1, y0)
            180 -> listOf(-1.0, 0.0, 0.0, -1.0, x1, y0 + sy1)
            else -> listOf(0.0, -1.0, 1.0, 0.0, x1 - sy1, y1)
        }
        return values.joinToString(" ") { pdfNumber(it) }
    }
}

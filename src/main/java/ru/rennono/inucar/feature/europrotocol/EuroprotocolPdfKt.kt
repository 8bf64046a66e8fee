/*
 * Shared helpers for the Europrotocol PDFs: form layout offsets, time formatting in a notice's
 * zone, and rendering a PdfRenderer page onto a white bitmap.
 */
@file:JvmName("EuroprotocolPdfKt")

package ru.rennono.inucar.feature.europrotocol

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val pageWidth = 595

private const val pageHeight = 842

/**
 * These are offsets from the start x given to cells; the time uses only the first four.
 */
internal val datePositions = listOf(4, 12, 27, 35, 51, 59, 67, 75)

internal val circumstanceRows = listOf(
    213, 230, 243, 258, 276, 288, 299, 316, 334, 359, 384, 401, 413, 424,
    436, 447, 458, 483, 494, 510, 529,
)

/**
 * Locale.ROOT makes the output independent of the device language.
 */
fun EuroNotice.formatTime(time: Long, pattern: String): String =
    DateTimeFormatter.ofPattern(pattern, Locale.ROOT)
        .withZone(zone)
        .format(Instant.ofEpochMilli(time))

fun PdfRenderer.pageBitmap(index: Int, width: Int, height: Int): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The white fill shows through wherever the rendered page draws nothing.
    result.eraseColor(Color.WHITE)
    return try {
        openPage(index).use { page ->
            page.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
        result
    } catch (error: Exception) {
        // Frees the bitmap if opening or rendering fails, then rethrows. On success the caller
        // owns the bitmap.
        result.recycle()
        throw error
    }
}

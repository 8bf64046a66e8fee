/*
 * Finds a sheet of paper in a photo, straightens it, and assembles scanned pages into one
 * document. detectPaperQuad samples brightness on a 40×40 grid of normalized coordinates and
 * returns a ScanQuad only when a bright area with well-placed corners fills most of its outline.
 * rectifyPaperScan warps that quad onto an upright rectangle on a background thread and encodes
 * the result with paperJpeg. canAddScanPage limits how many pages are kept and their total bytes.
 * finishPaperScan then returns a single page as it is, or merges several pages through a temporary
 * PDF.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val MAX_SCAN_PAGES = 20
private const val SAMPLE_SIZE = 40

internal fun detectPaperQuad(
    luma: (Float, Float) -> Int,
): ScanQuad? {
    // Border samples give the background brightness; the paper must be clearly brighter.
    val samples = buildList {
        // Each step reads one point on each of the four borders, so 160 samples in total, with t
        // running from 0 to 1.
        repeat(SAMPLE_SIZE) { index ->
            val t = index / (SAMPLE_SIZE - 1f)
            add(luma(t, 0f))
            add(luma(t, 1f))
            add(luma(0f, t))
            add(luma(1f, t))
        }
    }.sorted()
    // Index 120 of the 160 sorted samples is the upper quartile; if that is 100, the threshold is
    // 135, and it never drops below 125.
    val threshold = maxOf(
        125,
        samples[samples.size * 3 / 4] + 35,
    )
    // Only the 38×38 interior points, 1444 in all, are tested, leaving out the border rows and
    // columns.
    val bright = buildList {
        for (y in 1 until SAMPLE_SIZE - 1) {
            val ny = y / (SAMPLE_SIZE - 1f)
            for (x in 1 until SAMPLE_SIZE - 1) {
                val nx = x / (SAMPLE_SIZE - 1f)
                if (luma(nx, ny) >= threshold) add(ScanPoint(nx, ny))
            }
        }
    }
    // At least 400 bright points are needed, about 28% of the interior grid.
    if (bright.size < 400) return null
    // Top-left, top-right, bottom-right, bottom-left extremes of the bright area.
    val corners = listOf(
        bright.minBy { it.x + it.y },
        bright.maxBy { it.x - it.y },
        bright.maxBy { it.x + it.y },
        bright.minBy { it.x - it.y },
    )
    // A corner within 4.5% of an edge means the paper may run off the frame.
    if (corners.any { it.x !in 0.045f..0.955f || it.y !in 0.045f..0.955f }) return null
    val quad = ScanQuad.from(corners) ?: return null
    // Shoelace area of the quad; the bright samples must fill most of it.
    val area = corners.indices.sumOf { index ->
        (
            corners[index].x * corners[(index + 1) % corners.size].y -
                corners[index].y * corners[(index + 1) % corners.size].x
            ).toDouble()
    } / 2.0
    // Area times 1600 is the expected point count; for area 0.5 that is 800, so at least 576
    // bright points are needed.
    return if (bright.size >= area * SAMPLE_SIZE * SAMPLE_SIZE * 0.72) quad else null
}

internal suspend fun rectifyPaperScan(original: ByteArray, quad: ScanQuad): ByteArray =
    withContext(Dispatchers.Default) {
        // The full-image quad returns the original bytes without re-encoding them.
        if (quad == ScanQuad.fullImage) return@withContext original
        val bitmap = requireNotNull(decodePaperImage(original))
        try {
            val (outputWidth, outputHeight) = quad.outputSize(
                width = bitmap.width,
                height = bitmap.height,
            )
            val source = quad.corners.flatMap { listOf(it.x * bitmap.width, it.y * bitmap.height) }
                .toFloatArray()
            val target = floatArrayOf(
                0f,
                0f,
                outputWidth.toFloat(),
                0f,
                outputWidth.toFloat(),
                outputHeight.toFloat(),
                0f,
                outputHeight.toFloat(),
            )
            val matrix = Matrix()
            // Maps the four pixel corners onto the output rectangle; check throws if no mapping is
            // found.
            check(matrix.setPolyToPoly(source, 0, target, 0, 4))
            val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
            try {
                Canvas(output).apply {
                    // White fills any area the warped source does not cover.
                    drawColor(android.graphics.Color.WHITE)
                    drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
                }
                paperJpeg(output)
            } finally {
                output.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }

/**
 * Default limit is 40 MiB; the sum is taken as Long.
 */
internal fun canAddScanPage(
    pages: List<ByteArray>,
    next: ByteArray,
    byteLimit: Int = 40 * 1024 * 1024,
): Boolean = pages.size < MAX_SCAN_PAGES &&
    next.isNotEmpty() &&
    pages.sumOf { it.size.toLong() } + next.size <= byteLimit

/**
 * An empty list still goes to combine.
 */
internal suspend fun assemblePaperScan(
    pages: List<ByteArray>,
    combine: suspend (List<ByteArray>) -> ByteArray,
): ByteArray = pages.singleOrNull() ?: combine(pages)

internal suspend fun finishPaperScan(
    context: Context,
    pages: List<ByteArray>,
): ByteArray = assemblePaperScan(pages) { ordered ->
    withContext(Dispatchers.IO) {
        // The temp file is deleted in finally even if writing fails.
        val output = File.createTempFile("paper-scan-", ".pdf", context.cacheDir)
        try {
            writeCombinedPaperPdf(context, ordered, output)
            output.inputStream().use { it.readDocumentBytes() }
        } finally {
            output.delete()
        }
    }
}

/*
 * Prepares text read from contract PDF pages for clientContractFacts and draws signature strokes
 * into a PNG image.
 */
@file:JvmName("ClientContractPdfKt")

package ru.rennono.inucar.feature.account

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import java.io.ByteArrayOutputStream

// «Итого к оплате:» в начале строки перед суммой сводится к «Итого ».
private val legacyTotalLabel =
    Regex("""(?m)^Итого\s+к\s+оплате:\s*(?=[0-9])""")

/**
 * For example, a line starting "Итого к оплате: 1500" becomes "Итого 1500". The lookahead keeps
 * the digit and only matches when a number follows.
 */
internal fun clientContractPdfFacts(pages: Iterable<String>) =
    clientContractFacts(pages.asSequence().map { it.replace(legacyTotalLabel, "Итого ") }.asIterable())

internal fun signaturePng(strokes: List<List<SignaturePoint>>): ByteArray {
    // With no points at all, minOf throws NoSuchElementException.
    val points = strokes.flatten()
    val minX = points.minOf { it.x }
    val minY = points.minOf { it.y }
    val width = points.maxOf { it.x } - minX
    val height = points.maxOf { it.y } - minY
    // Y is halved, and the larger of width or half-height is scaled to 700 px. For example, width
    // 350 and height 200 give scale 2 and a 724 × 224 bitmap.
    val scale = 700f / maxOf(width, height * 0.5f)
    val bitmap = Bitmap.createBitmap(
        (width * scale).toInt() + 24,
        (height * scale * 0.5f).toInt() + 24,
        Bitmap.Config.ARGB_8888,
    )
    return try {
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
        }
        strokes.forEach { stroke ->
            stroke.zipWithNext().forEach { (from, to) ->
                canvas.drawLine(
                    (from.x - minX) * scale + 12f,
                    (from.y - minY) * scale * 0.5f + 12f,
                    (to.x - minX) * scale + 12f,
                    (to.y - minY) * scale * 0.5f + 12f,
                    paint,
                )
            }
        }
        ByteArrayOutputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            // A failed compress throws IllegalStateException, and a PNG larger than 512 KiB throws
            // IllegalArgumentException.
            output.toByteArray().also { require(it.size <= 512 * 1024) }
        }
    } finally {
        bitmap.recycle()
    }
}

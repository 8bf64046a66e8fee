/*
 * Draws story text and up to two photos into two 1080-wide bitmaps, 1920 and 1350 tall.
 * renderStoryCards decodes the photos on the IO dispatcher, draws both cards, then recycles the
 * decoded sources. drawCard stacks text blocks downward, each drawTextLine call returning where
 * the next starts, and fits the photos side by side into the height left below.
 */
package ru.rennono.inucar.feature.papers.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.feature.papers.documents.decodePaperImage

suspend fun renderStoryCards(
    text: StoryCardText,
    images: List<ByteArray>,
): List<Bitmap> = withContext(Dispatchers.IO) {
    // Photos past the second are ignored, and undecodable ones are dropped, so zero to two bitmaps
    // remain.
    val decoded = images.take(2).mapNotNull(::decodePaperImage)
    try {
        listOf(drawCard(1920, text, decoded), drawCard(1350, text, decoded))
    } finally {
        // Each card is drawn into its own bitmap, so the sources can be recycled even if drawing
        // throws.
        decoded.forEach(Bitmap::recycle)
    }
}

private fun drawCard(
    height: Int,
    text: StoryCardText,
    images: List<Bitmap>,
): Bitmap {
    val width = 1080
    val padding = 78f
    val content = (width - padding * 2).toInt()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(0xFF171512.toInt())

    val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE4BB69.toInt()
        strokeWidth = 3f
    }
    canvas.drawLine(padding, 153f, width - padding, 153f, rule)
    val brand = buildSpannableString()
    // The title starts at a fixed offset, independent of the brand line height.
    val y = drawTextLine(content, canvas, padding, brand, 70f, 50f, 0xFFF7F0E2.toInt(), 1, true)
        .let { _ ->
            drawTextLine(content, canvas, padding, text.title, 198f, 70f, 0xFFF7F0E2.toInt(), 3, true)
        }
        .let { top ->
            drawTextLine(content, canvas, padding, text.date, top, 35f, 0xFFE4BB69.toInt(), 1)
        }
        .let { top ->
            drawTextLine(content, canvas, padding, text.vehicle, top, 40f, 0xFFF7F0E2.toInt(), 2, true)
        }
        .let { top ->
            drawTextLine(content, canvas, padding, text.facts, top, 35f, 0xFFD3C7B5.toInt(), 2)
        }
        .let { top ->
            drawTextLine(
                content,
                canvas,
                padding,
                text.copy,
                top,
                36f,
                0xFFF7F0E2.toInt(),
                if (height == 1920) 4 else 3,
            )
        }

    val frameTop = y
    // The photo band runs from the last text block to 100 px above the bottom, clamped at zero,
    // and is skipped when 80 px or less.
    val frameHeight = (height - frameTop - 100f).coerceAtLeast(0f)
    if (images.isNotEmpty() && frameHeight > 80f) {
        val gap = 18f
        // With two photos each slot is (924 - 18) / 2 = 453 px wide.
        val frameWidth = (content - gap * (images.size - 1)) / images.size
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        images.forEachIndexed { index, photo ->
            val scale = minOf(frameWidth / photo.width, frameHeight / photo.height)
            val drawWidth = photo.width * scale
            val drawHeight = photo.height * scale
            val left = padding + index * (frameWidth + gap) + (frameWidth - drawWidth) / 2f
            val top = frameTop + (frameHeight - drawHeight) / 2f
            canvas.drawBitmap(photo, null, RectF(left, top, left + drawWidth, top + drawHeight), paint)
        }
    }
    return bitmap
}

private fun drawTextLine(
    width: Int,
    canvas: Canvas,
    left: Float,
    text: CharSequence,
    top: Float,
    size: Float,
    color: Int,
    lines: Int,
    bold: Boolean = false,
): Float {
    // Blank text draws nothing and adds no gap, so the next block starts at the same top.
    if (text.isBlank()) return top
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    // Wraps to the content width and ellipsizes after the given number of lines.
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(lines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setIncludePad(false)
        .build()
    // The layout draws from the origin, so the canvas is shifted, then restored for the next call.
    canvas.save()
    canvas.translate(left, top)
    layout.draw(canvas)
    canvas.restore()
    // Leaves a 16 px gap below the rendered block.
    return top + layout.height + 16f
}

private fun buildSpannableString(): SpannableString = SpannableString("InUCar").apply {
    // Only the character at index 2, the U, gets its own colour.
    setSpan(ForegroundColorSpan(0xFFE4BB69.toInt()), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/*
 * Builds an in-memory PDF of 595 by 842 point pages and keeps each page's drawn text for
 * searching. Every page goes through page(), which numbers it and hands the draw callback a
 * FormFill over the page canvas. page() then stores the text lines that FormFill collected, joined
 * by newlines. appendix() splits notes into sheets and draws each sheet through page(). bytes()
 * serializes the finished pages; close() releases the document, so bytes() must come first.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import ru.rennono.inucar.R

// Сборщик PDF-страниц формы: нумерует страницы и собирает текст каждой из них
// для поиска по документу.
class EuroPdfPages(private val context: Context) : AutoCloseable {
    private val pdf = PdfDocument()
    private val texts = mutableListOf<String>()

    var count = 0
        private set

    val pageText: List<String> get() = texts.toList()

    fun page(overflow: MutableList<String> = mutableListOf(), draw: (FormFill) -> Unit) {
        count += 1
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, count).create())
        try {
            val pageTexts = mutableListOf<String>()
            draw(FormFill(page.canvas, context, overflow, pageTexts))
            // Pages that collect no text still add an entry, so index i in pageText matches page
            // number i + 1.
            texts += pageTexts.joinToString("\n")
        } finally {
            // The page is finished even if draw throws, since PdfDocument cannot start another
            // page while one is still open.
            pdf.finishPage(page)
        }
    }

    // Листы приложения для роли: перенесённые пояснения, разложенные по страницам,
    // с заголовком и строкой подписей на каждом листе.
    fun appendix(role: EuroRole, notes: List<String>) {
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = EuroPdfFonts.regular
            textSize = 11f
        }
        val sheet = layoutEuroAppendix(notes) {
            // A line fits if its width at 11 points is at most 510 points.
            bodyPaint.measureText(it) <= 566f - 56f
        }
        val head = if (role == EuroRole.A) {
            R.string.europrotocol_appendix_a
        } else {
            R.string.europrotocol_appendix_b
        }
        sheet.forEach { pageLines ->
            page { fill -> with(fill) {
                raw(context.getString(head), 42f, 55f, 13f, EuroPdfFonts.bold)
                pageLines.forEach { line -> drawLine(line.text, 42f, line.baseline.toFloat(), 11f) }
                pageText += euroAppendixText(pageLines)
                raw(
                    value = context.getString(R.string.europrotocol_appendix_signatures),
                    x = 42f,
                    y = 797f,
                    size = 11f
                )
            } }
        }
    }

    // Итоговые байты документа.
    fun bytes(): ByteArray = ByteArrayOutputStream().use { stream ->
        pdf.writeTo(stream)
        stream.toByteArray()
    }

    override fun close() = pdf.close()
}

/*
 * Replaces the platform PDF writer under Robolectric. startPage hands out a real page whose canvas
 * draws onto a bitmap of the page's size. finishPage records that page's info, and writeTo turns
 * the recorded sizes into a small well-formed PDF. A page counts only once it is finished, so
 * callers must finish every page before writeTo.
 */
package ru.rennono.inucar.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The platform's PDF writer as a plain stand-in (it has no Robolectric backend): pages are drawn on bitmaps, the file has their count of blank pages. */
@Implements(PdfDocument::class)
class PlainPdfDocument {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    /**
     * Page has no public constructor, so reflection builds it around a canvas on an ARGB bitmap.
     * Drawing code then runs against real pixels that are later dropped.
     */
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )
    @Implementation fun finishPage(page: PdfDocument.Page) { pages += page.info }
    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages.toList()
    /**
     * Only each finished page's width and height reach the output; nothing drawn on the canvas
     * does.
     */
    @Implementation fun writeTo(out: OutputStream) = out.write(plainPdf(pages.map { it.pageWidth to it.pageHeight }))
    @Implementation fun close() {}

    companion object {
        /** A classic PDF (one cross-reference table) of blank pages of the given sizes. */
        fun plainPdf(sizes: List<Pair<Int, Int>>): ByteArray {
            // Object 1 is the catalog, and object 2 is the page tree, kept empty until the kids
            // are known. Page i then takes object 3 + 2i and its content stream 4 + 2i, so two
            // pages give Kids [3 0 R 5 0 R].
            val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "")
            val kids = sizes.mapIndexed { i, (w, h) ->
                objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << >> /Contents ${4 + 2 * i} 0 R >>"
                objects += "<< /Length 4 >>\nstream\nq Q\nendstream"
                "${3 + 2 * i} 0 R"
            }
            objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${sizes.size} >>"
            val out = StringBuilder("%PDF-1.4\n")
            // Each offset is the output length just before its object is appended. The text is
            // ASCII and written as ISO-8859-1, so characters equal bytes, which the
            // cross-reference table needs.
            val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
            val xref = out.length
            // Entry 0 is the free head of the list, so the table and /Size both count one more
            // than the objects. Every entry is exactly 20 bytes wide.
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }
    }
}

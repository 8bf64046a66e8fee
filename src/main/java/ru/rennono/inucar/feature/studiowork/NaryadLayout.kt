/*
 * Lays out a work order on A4 PDF pages of 595×842 points. It keeps one open page and a vertical
 * cursor y that every drawing method reads and moves down. Callers invoke the header, heading,
 * field, text, table-row, summary, graphic and signature methods in document order. Each method
 * measures its content with StaticLayout, starts a new page when the content would pass the bottom
 * margin, then draws it. The constructor opens page 1, so finish must be called once at the end to
 * close the last page.
 */
package ru.rennono.inucar.feature.studiowork

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import androidx.core.graphics.withClip
import androidx.core.graphics.withTranslation
import ru.rennono.inucar.R

/** Раскладка наряда на страницах A4 PdfDocument: шапка, поля, таблицы, итоги и подписи. */
class NaryadLayout(private val doc: PdfDocument) {
    /**
     * The page currently being drawn. pageBreak finishes it before startPage replaces it, so a
     * Page object held from before a break must not be drawn on.
     */
    private lateinit var page: PdfDocument.Page
    private var pageNumber = 0
    private val width = 595
    private val height = 842
    private val margin = 40
    /**
     * With a 40-point margin, the usable width is 515 and the lowest usable y is 802.
     */
    private val content = width - margin * 2
    private val bottom = height - margin
    private val ink = android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    private val bold: TextPaint
    private val heading: TextPaint
    private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(184, 184, 184)
        strokeWidth = .6f
    }
    private val headerFill = Paint().apply { color = Color.rgb(240, 240, 240) }
    /**
     * The five work-table widths add up to the full content width: 30 + 275 + 40 + 80 + 90 = 515.
     */
    private val workColumns = listOf(30, content - 240, 40, 80, 90)
    /**
     * Top of the next free space on the current page, measured from the page top.
     */
    private var y = margin

    /**
     * The bold and heading paints copy ink, so they are built after ink is configured. The first
     * page is opened right away because every drawing method needs page.
     */
    init {
        ink.color = Color.BLACK
        ink.textSize = 10f
        bold = TextPaint(ink).apply { typeface = Typeface.DEFAULT_BOLD }
        heading = TextPaint(bold).apply { textSize = 17f }
        startPage()
    }

    private fun startPage() {
        page = doc.startPage(PdfDocument.PageInfo.Builder(width, height, ++pageNumber).create())
        y = margin
    }

    private fun pageBreak() { finish(); startPage() }

    fun finish() = doc.finishPage(page)

    fun gap() { y += 14 }

    /**
     * Padding is turned off so that a layout's height is exactly its line heights, which keeps the
     * cursor arithmetic exact.
     */
    private fun layout(text: CharSequence, paint: TextPaint, w: Int, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, w).setAlignment(align).setIncludePad(false).build()

    private fun draw(layout: StaticLayout, x: Int, top: Int) {
        page.canvas.save(); page.canvas.translate(x.toFloat(), top.toFloat()); layout.draw(page.canvas); page.canvas.restore()
    }

    /**
     * The graphic is centred horizontally. The callback gets a canvas translated so that (0,0) is
     * the graphic's top-left corner, together with the width and height. The cursor then moves
     * down by the height plus 8.
     */
    fun graphic(graphicWidth: Int, graphicHeight: Int, draw: (Canvas, Float, Float) -> Unit) {
        if (y + graphicHeight > bottom) pageBreak()
        page.canvas.withTranslation((width - graphicWidth) / 2f, y.toFloat()) { draw(this, graphicWidth.toFloat(), graphicHeight.toFloat()) }
        y += graphicHeight + 8
    }

    /**
     * With a logo, the text column starts at x = 108 and is 447 wide. Without one, it starts at 40
     * and is 515 wide. The logo is drawn at most 56×56 at the left margin.
     */
    fun companyHeader(russian: android.content.Context, company: StudioCompany, logo: Bitmap?) {
        val top = y; val left = if (logo != null) margin + 68 else margin; val w = width - margin - left
        logo?.let { placeImage(it, margin, top, 56, 56) }
        val name = layout(company.name, TextPaint(bold).apply { textSize = 15f }, w, Layout.Alignment.ALIGN_NORMAL)
        draw(name, left, y); y += name.height + 3
        val ip = company.legalForm == StudioLegalForm.ip
        val legal = russian.getString(if (ip) R.string.sw_company_ip else R.string.sw_company_ooo)
        val ogrnLabel = russian.getString(if (ip) R.string.sw_company_ogrnip else R.string.sw_company_ogrn)
        // Entries that labeled turns into null, and a blank OGRN, are dropped. Each non-empty
        // block below becomes one paragraph joined with " · ".
        val identity = listOf(
            "$legal ${company.ownerName}".trim(),
            labeled(russian, R.string.sw_pdf_inn, company.inn),
            company.ogrn?.takeIf { it.isNotBlank() }?.let { "$ogrnLabel $it" }
        ).filterNotNull()
        val contacts = listOf(company.address, company.phone).filter { it.isNotBlank() }
        val banking = listOf(
            labeled(russian, R.string.volna3_studio_pdf_bank_account, company.settlementAccount),
            company.bankName?.takeIf { it.isNotBlank() },
            labeled(russian, R.string.sw_pdf_bik, company.bik),
            labeled(russian, R.string.volna3_studio_pdf_corr_account, company.correspondentAccount)
        ).filterNotNull()
        for (block in listOf(identity, contacts, banking)) if (block.isNotEmpty()) {
            val l = layout(block.joinToString(" · "), ink, w, Layout.Alignment.ALIGN_NORMAL)
            draw(l, left, y); y += l.height + 2
        }
        // The cursor is moved below whichever is lower, the text or the 56-point logo, so the
        // thick rule never crosses the logo.
        y = maxOf(y, if (logo != null) top + 56 else top) + 8
        horizontalRule(thick = true); y += 14
    }

    /**
     * Returns null for a null or blank value, so the caller can filter the entry out. Otherwise it
     * formats the string resource with the value as its argument.
     */
    private fun labeled(context: android.content.Context, resId: Int, value: String?) =
        value?.takeIf { it.isNotBlank() }?.let { context.getString(resId, it) }

    /**
     * With a date, the title gets 515 - 110 = 405 points and the date is right-aligned in a
     * 110-point box at the right edge, 4 points lower. The cursor moves down by the taller of the
     * two, plus 12.
     */
    fun heading(title: String, date: String? = null) {
        val side = if (date == null) 0 else 110
        val l = layout(title, heading, content - side, Layout.Alignment.ALIGN_NORMAL)
        draw(l, margin, y)
        val r = date?.let { layout(it, ink, side, Layout.Alignment.ALIGN_OPPOSITE) }
        if (r != null) draw(r, width - margin - side, y + 4)
        y += maxOf(l.height, (r?.height ?: 0) + 4) + 12
    }

    /**
     * The bold span covers the label and its colon, which is label.length + 1 characters.
     */
    private fun pair(label: String, value: String): CharSequence =
        SpannableStringBuilder("$label: $value").apply { setSpan(StyleSpan(Typeface.BOLD), 0, label.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    /**
     * Each column is (515 - 16) / 2 = 249 points wide, and the right column starts at x = 305.
     * Pairs with a null or blank value are skipped.
     */
    fun fields(left: List<Pair<String, String?>>, right: List<Pair<String, String?>>) {
        val column = (content - 16) / 2
        val l = left.mapNotNull { (k, v) -> v?.takeIf { it.isNotBlank() }?.let { layout(pair(k, it), ink, column, Layout.Alignment.ALIGN_NORMAL) } }
        val r = right.mapNotNull { (k, v) -> v?.takeIf { it.isNotBlank() }?.let { layout(pair(k, it), ink, column, Layout.Alignment.ALIGN_NORMAL) } }
        val h = maxOf(l.sumOf { it.height + 4 }, r.sumOf { it.height + 4 })
        // If the taller column does not fit on this page, every pair is printed in a single column
        // instead, left pairs first, through text, which can continue onto the next page.
        if (y + h > bottom) { (left + right).forEach { (k, v) -> field(k, v) } } else {
            listOf(l, r).forEachIndexed { i, list ->
                val x = margin + i * (column + 16); var ty = y
                list.forEach { draw(it, x, ty); ty += it.height + 4 }
            }
            y += h
        }
        y += 10
    }

    fun field(label: String, value: String?) {
        if (!value.isNullOrBlank()) text(pair(label, value), false)
    }

    /** Выводит текст по строкам, перенося не поместившийся остаток на новую страницу. */
    fun text(text: CharSequence, title: Boolean = false) {
        val l = layout(text, if (title) bold else ink, content, Layout.Alignment.ALIGN_NORMAL)
        var line = 0
        while (line < l.lineCount) {
            val start = l.getLineTop(line)
            // A page break happens here only when not even the current line fits.
            if (y + l.getLineBottom(line) - start + 4 > bottom) pageBreak()
            var end = line + 1
            // Extends the chunk over as many following lines as still fit above the bottom margin.
            while (end < l.lineCount && y + l.getLineBottom(end) - start + 4 <= bottom) end++
            val h = l.getLineTop(end) - start
            // The whole layout is drawn shifted up by start, and the clip keeps only the chosen
            // lines visible at the cursor.
            page.canvas.withClip(margin.toFloat(), y.toFloat(), (width - margin).toFloat(), (y + h).toFloat()) { draw(l, margin, y - start) }
            y += h + 4; line = end
        }
    }

    fun row(values: Array<String>, header: Boolean = false, repeatHeader: List<String> = emptyList()) {
        // Rows with five values use the work columns. Any other row uses 30, 114, 317 and 54. zip
        // stops at whichever list is shorter.
        val columns = if (values.size == 5) workColumns else listOf(30, 114, content - 198, 54)
        // In five-column rows, the third column onward is right-aligned. In four-column rows, only
        // the fourth is.
        val boxed = values.zip(columns).mapIndexed { index, (value, column) ->
            layout(value, if (header) bold else ink, column - 12, if (if (values.size == 5) index >= 2 else index == 3) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL)
        }
        val minimum = if (header) 24 else 22
        // Each cell has 6 points of padding above and below, so the row is at least 22 points
        // high, or 24 for a header.
        val measured = maxOf(minimum, boxed.maxOf { it.height } + 12)
        // A row taller than 730 points cannot fit even on an empty page, so it is printed as
        // running text with its values separated by three spaces.
        if (measured > bottom - margin - 32) {
            text(values.joinToString("   "))
            return
        }
        if (y + measured > bottom) {
            pageBreak()
            // The header is repeated on the new page through a call that passes no repeatHeader,
            // so the recursion stops after one level.
            if (repeatHeader.isNotEmpty()) row(repeatHeader.toTypedArray(), header = true)
        }
        if (header) page.canvas.drawRect(margin.toFloat(), y.toFloat(), (width - margin).toFloat(), (y + measured).toFloat(), headerFill)
        var x = margin
        // A rule is drawn at the left edge of each cell. The call after the loop closes the right
        // edge.
        boxed.zip(columns).forEach { (box, column) -> draw(box, x + 6, y + 6); verticalRule(x, measured); x += column }
        verticalRule(x, measured); horizontalRule(); y += measured; horizontalRule()
    }

    fun summary(label: String, value: String, strong: Boolean = false) {
        // The value cell matches the width of the last work column, so totals line up under the
        // amounts in the table.
        val valueWidth = workColumns.last()
        val labelWidth = content - valueWidth
        val labelCell = labelWidth - 12
        val valueCell = valueWidth - 12
        val paint = if (strong) bold else ink
        val left = layout(label, paint, labelCell, Layout.Alignment.ALIGN_OPPOSITE)
        val right = layout(value, paint, valueCell, Layout.Alignment.ALIGN_OPPOSITE)
        val h = maxOf(left.height, right.height) + 12
        if (y + h > bottom) pageBreak()
        draw(left, margin + 6, y + 6); draw(right, margin + labelWidth + 6, y + 6)
        listOf(margin, margin + labelWidth, width - margin).forEach { verticalRule(it, h) }
        horizontalRule(); y += h; horizontalRule()
    }

    /**
     * Draws downward from the current cursor, so it must be called before y is advanced.
     */
    private fun verticalRule(x: Int, h: Int) = page.canvas.drawLine(x.toFloat(), y.toFloat(), x.toFloat(), (y + h).toFloat(), rule)

    private fun horizontalRule(thick: Boolean = false) {
        val paint = Paint(rule).apply { color = if (thick) Color.BLACK else rule.color; strokeWidth = if (thick) 1f else rule.strokeWidth }
        page.canvas.drawLine(margin.toFloat(), y.toFloat(), (width - margin).toFloat(), y.toFloat(), paint)
    }

    /**
     * The signature blocks are placed at fixed heights near the page bottom, not at the cursor.
     * When there is a signature or frozen is set, the titles go at y = 706 and the lines at 768.
     * Otherwise they go at 732 and 770. The two blocks start at x = 40 and x = 313.5.
     */
    fun signatures(client: String, studio: String, left: Pair<StudioSignature, Bitmap>?, right: Pair<StudioSignature, Bitmap>?, frozen: Boolean = false, signatureHint: String = "", moscowLabel: String = "", studioHint: String = "", localSignaturePlace: String = "") {
        val sign = frozen || left != null || right != null
        val top = if (sign) height - 136 else bottom - 70
        val line = if (sign) height - 74 else top + 38
        // A page break happens only if the content above has already reached the block.
        if (y + 12 > top) pageBreak()
        listOf(client to left, studio to right).forEachIndexed { index, (title, signature) ->
            val x = margin + index * 273.5f
            draw(layout(title, TextPaint(bold).apply { textSize = 11f }, 241, Layout.Alignment.ALIGN_NORMAL), x.toInt(), top)
            signature?.let { (_, bitmap) -> page.canvas.drawNaryadSignatureImage(bitmap, x, Paint(Paint.FILTER_BITMAP_FLAG)) }
            page.canvas.drawLine(x, line.toFloat(), x + 241.5f, line.toFloat(), Paint(rule).apply { color = Color.BLACK; strokeWidth = .8f })
            // For a signer, the status joins the name, the time (Moscow time with its label when
            // frozen) and the place with " · ", skipping empty parts. Without a signature, each
            // side shows its own hint, and an empty hint draws nothing.
            val status = signature?.let { (s, _) ->
                val moscow = if (frozen) "${studioMoscowTime(s.signedAt)} $moscowLabel" else studioStamp(s.signedAt)
                listOf(s.signerName.trim(), moscow, localSignaturePlace).filter { it.isNotEmpty() }.joinToString(" · ")
            } ?: if (index == 0) signatureHint else studioHint
            listOf(status).filter { it.isNotEmpty() }.forEach { draw(layout(it, TextPaint(ink).apply { color = Color.DKGRAY; textSize = if (signature == null) 9f else 8f }, 241, Layout.Alignment.ALIGN_NORMAL), x.toInt(), line + 5) }
        }
    }

    /**
     * The image is scaled by a single factor to fit the box and is anchored at the box's top-left
     * corner. For example, a 200×100 image in a 56×56 box gets a scale of 0.28 and is drawn 56×28.
     */
    private fun placeImage(image: Bitmap, x: Int, top: Int, w: Int, h: Int) {
        val scale = minOf(w / image.width.toFloat(), h / image.height.toFloat())
        val target = RectF(x.toFloat(), top.toFloat(), x + image.width * scale, top + image.height * scale)
        page.canvas.drawBitmap(image, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
    }
}

/*
 * Builds a monthly finance report for a StudioBook, either as semicolon-delimited CSV or as a
 * one-page PDF, and writes it into the app cache. studioExportReport is the entry point: it
 * creates a fresh directory, then writes studioReportCsv's bytes or calls writeStudioReportPdf,
 * and deletes the file and directory if writing fails. The PDF shows the title, revenue, expense
 * articles from studioExpenseArticles trimmed by studioReportPdfArticles, totals, margin, and a
 * profit bar chart drawn by drawReportBars. Operations join the report when YearMonth.from of
 * their day equals the month, and article and account IDs match ignoring case.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.text.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

// MARK: - Month report export

/**
 * CSV report of the month's operations: semicolon-delimited, cells with delimiters, quotes or
 * line breaks are quoted, UTF-8 with a BOM.
 */
fun studioReportCsv(
  book: StudioBook,
  month: YearMonth,
  header: String,
  kindTitle: (StudioOperationKind) -> String,
  orderNumber: (StudioOrder) -> String,
  accountMissing: String = "",
): ByteArray {
  val sb = StringBuilder("\uFEFF") // UTF-8 BOM.
  sb.append(header).append("\r\n")
  // Day, month and year are zero-padded and dot-separated; uuuu is the proleptic year field.
  val fmt = DateTimeFormatter.ofPattern("dd.MM.uuuu", StudioPdfFormat.locale)
  // A comment such as say "hi" becomes "say ""hi""" with outer quotes, while a value without a
  // semicolon, quote, CR or LF is written as is.
  fun cell(v: String): String =
    if (v.any { it in ";\"\r\n" }) "\"" + v.replace("\"", "\"\"") + "\"" else v
  // Operations on the same day keep their creation order.
  book.operations
    .filter { YearMonth.from(it.day) == month }
    .sortedWith(compareBy({ it.day }, { it.createdAt }))
    .forEach { op ->
      val article = book.articles.firstOrNull { it.id.equals(op.articleID, true) }?.name.orEmpty()
      val order = book.order(op.orderID)
      // A transfer shows "source → target", and an unknown or null account falls back to
      // accountMissing, which is empty by default.
      val account = accountName(book, accountMissing, op.accountID).let {
        if (op.kind == StudioOperationKind.transfer)
          "$it \u2192 ${accountName(book, accountMissing, op.toAccountID)}"
        else it
      }
      val row = listOf(
        op.day.format(fmt),
        kindTitle(op.kind),
        article,
        account,
        op.amountRubles.toString(),
        order?.let(orderNumber).orEmpty(),
        op.comment,
      )
      // Every cell goes through cell, and rows end with CRLF like the header.
      sb.append(row.joinToString(";", transform = ::cell)).append("\r\n")
    }
  // The leading U+FEFF encodes as the three-byte UTF-8 byte order mark.
  return sb.toString().toByteArray(Charsets.UTF_8)
}

/**
 * A null accountId matches no account, so the missing label is returned.
 */
private fun accountName(book: StudioBook, missing: String, accountId: String?): String =
  book.accounts.firstOrNull { it.id.equals(accountId, true) }?.name ?: missing

/**
 * Expense amounts by article for the month, largest first. Operations without an article
 * and unknown article IDs fall into the "no article" row.
 */
fun studioExpenseArticles(
  book: StudioBook,
  month: YearMonth,
  noArticle: String,
): List<Pair<String, Long>> {
  val expenses = book.operations.filter {
    it.kind == StudioOperationKind.expense && YearMonth.from(it.day) == month
  }
  // IDs are lowercased with Locale.ROOT so IDs that differ only by case share a group. Ties on the
  // sum put keyed groups before the null group, then order them by key. For sums a=500, null=500
  // and b=300, the order is a, null, b. An unknown ID keeps its own group but takes the noArticle
  // label.
  return expenses
    .groupBy { it.articleID?.lowercase(java.util.Locale.ROOT) }
    .entries
    .sortedWith(compareByDescending<Map.Entry<String?, List<StudioMoneyOperation>>>
      { it.value.sumOf(StudioMoneyOperation::amountRubles) }
      .thenBy { it.key == null }
      .thenBy { it.key })
    .map { (id, ops) ->
      val name = id?.let { key ->
        book.articles.firstOrNull { it.id.equals(key, true) }?.name
      } ?: noArticle
      name to ops.sumOf(StudioMoneyOperation::amountRubles)
    }
}

/**
 * PDF article rows: with more than 14 rows, the first 13 are kept and the rest are summed
 * into an "other" row.
 */
fun studioReportPdfArticles(
  rows: List<Pair<String, Long>>,
  other: String,
): List<Pair<String, Long>> {
  // With 20 rows, rows 1–13 stay and rows 14–20 are summed into one row, giving 14. Exactly 14
  // rows are returned unchanged.
  if (rows.size <= 14) return rows
  val head = rows.take(13)
  val tail = rows.drop(13)
  return head + (other to tail.sumOf { it.second })
}

/**
 * Writes the month report (PDF or CSV) into cache/studio-pdf/<id>/ on the IO dispatcher.
 */
suspend fun studioExportReport(
  context: Context,
  book: StudioBook,
  month: YearMonth,
  pdf: Boolean,
): File = withContext(Dispatchers.IO) {
  val localized = context.studioPdfRussian()
  // mkdirs returns false when the directory already exists, so an existing directory also raises
  // StudioWriteException.
  val dir = File(context.cacheDir, "studio-pdf/${studioID()}")
  if (!dir.mkdirs()) throw StudioWriteException()
  // The file name comes from a string resource with the month in ISO year-month form and the
  // extension.
  val file = File(
    dir,
    localized.getString(
      R.string.volna3_studio_pdf_report_file,
      month.toString(),
      if (pdf) "pdf" else "csv",
    ),
  )
  try {
    if (pdf) writeStudioReportPdf(localized, book, month, file)
    else {
      file.writeBytes(
        studioReportCsv(
          book,
          month,
          localized.getString(R.string.volna3_studio_pdf_csv_header),
          localized::studioReportKindTitle,
          localized::studioPdfOrderNumber,
        ),
      )
    }
  } catch (error: Exception) {
    // The directory delete only succeeds once it is empty, so the file is removed first. The
    // original error is then rethrown.
    file.delete()
    dir.delete()
    throw error
  }
  file
}

private fun Context.studioReportKindTitle(kind: StudioOperationKind): String =
  getString(
    when (kind) {
      StudioOperationKind.income -> R.string.volna3_studio_pdf_csv_income
      StudioOperationKind.expense -> R.string.volna3_studio_pdf_csv_expense
      StudioOperationKind.transfer -> R.string.volna3_studio_pdf_csv_transfer
    },
  )

private fun writeStudioReportPdf(context: Context, book: StudioBook, month: YearMonth, file: File) {
  val locale = StudioPdfFormat.locale
  val summary = studioFinanceSummary(book.operations, month)
  // The entry before the last is read below as the previous month's profit, and the last bar is
  // highlighted as the report month.
  val history = reportMonthsEndingAt(month, 12).map { m ->
    m to studioFinanceSummary(book.operations, m).profit
  }
  val articles = studioReportPdfArticles(
    studioExpenseArticles(book, month, context.getString(R.string.sw_finance_no_article)),
    context.getString(R.string.sw_report_other_articles),
  )
  val doc = PdfDocument()
  try {
    // 595×842 points is an A4 page, and the report fits on this single page.
    val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
    try {
      page.canvas.apply {
        val x = 40f
        // The 40-point margin on each side leaves 515 points of drawing width.
        val w = page.info.pageWidth - 2 * x
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.BLACK
        var y = 52f
        // The text is cut with an ellipsis to the full width, and y advances by size plus 8. The
        // 16-point title moves y from 52 to 76.
        fun text(value: String, size: Float, bold: Boolean = false) {
          p.textSize = size
          p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
          p.textAlign = Paint.Align.LEFT
          drawText(TextUtils.ellipsize(value, p, w, TextUtils.TruncateAt.END).toString(), x, y, p)
          y += size + 8f
        }
        // The label is clipped to 62% of the width, about 319 points, and the amount is
        // right-aligned at the right margin.
        fun row(label: String, rubles: Long, bold: Boolean = false) {
          p.textSize = 12f
          p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
          p.textAlign = Paint.Align.LEFT
          drawText(TextUtils.ellipsize(label, p, w * 0.62f, TextUtils.TruncateAt.END).toString(), x, y, p)
          p.textAlign = Paint.Align.RIGHT
          drawText(StudioPdfFormat.rubles(rubles), x + w, y, p)
          y += 19f
        }
        // The line sits 10 points above the current baseline. The color is reset because text and
        // row share this paint.
        fun rule() {
          p.color = Color.LTGRAY
          drawLine(x, y - 10f, x + w, y - 10f, p)
          p.color = Color.BLACK
          y += 8f
        }
        text(book.company.name.trim().ifEmpty { context.getString(R.string.sw_studio) }, 16f, true)
        text(context.getString(R.string.sw_report_title, studioMonthTitle(month, locale)), 12f)
        rule()
        row(context.getString(R.string.sw_finance_revenue), summary.revenue, true)
        text(context.getString(R.string.sw_report_articles_title).uppercase(locale), 10f, true)
        for ((label, rubles) in articles) row(label, rubles)
        rule()
        row(context.getString(R.string.sw_report_expenses_total), summary.expenses, true)
        row(context.getString(R.string.sw_finance_profit), summary.profit, true)
        // Margin and the change against the previous month's profit, on one line.
        val margin = buildList {
          summary.margin?.let {
            add(context.getString(R.string.sw_report_margin, it))
          }
          // The change is shown only when the previous profit is positive, and a null
          // studioPercent result adds nothing.
          history.dropLast(1).lastOrNull()?.second?.takeIf { it > 0 }?.let { previous ->
            studioPercent(summary.profit - previous, previous)?.let {
              add(context.getString(R.string.sw_finance_previous_profit, it))
            }
          }
        }
        if (margin.isNotEmpty()) text(margin.joinToString(" \u00B7 "), 10f)
        rule()
        text(context.getString(R.string.sw_report_profit_history), 12f, true)
        // Translating moves the chart origin to the left margin just below the heading, and
        // restore undoes it before the page is finished.
        save()
        translate(x, y - 5f)
        drawReportBars(
          this, w, 178f - 14f, history,
          context.resources.getStringArray(R.array.volna3_studio_pdf_month_initials),
        )
        restore()
      }
    } finally {
      // The page is finished even if drawing throws, and this must happen before writeTo. close in
      // the outer finally releases the document.
      doc.finishPage(page)
    }
    file.outputStream().use(doc::writeTo)
  } finally {
    doc.close()
  }
}

private fun drawReportBars(
  canvas: Canvas,
  width: Float,
  fullHeight: Float,
  history: List<Pair<YearMonth, Long>>,
  monthInitials: Array<String>,
) {
  // The bottom 14 points are reserved for the month initials, whose baseline is fullHeight.
  val h = fullHeight - 14f
  // The range always contains zero, so span is at least 1. Profits from -50 to 150 with h=150 give
  // span 200 and zeroY 112.5.
  val maxValue = history.maxOf { it.second }.coerceAtLeast(1L).toDouble()
  val minValue = history.minOf { it.second }.coerceAtMost(0L).toDouble()
  val span = maxValue - minValue
  val zeroY = (h * maxValue / span).toFloat()
  // Each month gets an equal slot, about 42.9 points for 12 months across 515, and a bar takes the
  // middle 60% of its slot.
  val slot = width / history.count()
  val p = Paint(Paint.ANTI_ALIAS_FLAG)
  p.textSize = 9f
  p.textAlign = Paint.Align.CENTER
  for ((index, entry) in history.withIndex()) {
    val centerX = (index + 0.5f) * slot
    // Drawing the rectangle between zeroY and barY makes negative profits hang below the axis. A
    // value of 150 gives barY 0, and -50 gives 150.
    val barY = ((maxValue - entry.second) * h / span).toFloat()
    p.color = if (index == history.lastIndex) 0xFFC79848.toInt() else 0xFF8A8A8A.toInt()
    canvas.drawRect(centerX - slot * 0.3f, min(zeroY, barY), centerX + slot * 0.3f, max(zeroY, barY), p)
    p.color = 0xFF444444.toInt()
    // monthValue runs from 1 to 12, so the initials array is read at indexes 0 to 11.
    canvas.drawText(monthInitials[entry.first.monthValue - 1], centerX, fullHeight, p)
  }
  // The zero axis is drawn last, with the label color.
  canvas.drawLine(0f, zeroY, width, zeroY, p)
}

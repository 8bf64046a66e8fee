/*
 * Draws form field values onto a page canvas and records what was drawn in pageText. Values that
 * do not fit their field go to overflow, prefixed with a section label. All drawing shares one
 * Paint, so each drawing method sets the size and typeface it needs before it draws. driver fills
 * one party's column by offsetting every coordinate and then calling text, cells, check and the
 * arrow helper.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import ru.rennono.inucar.R

class FormFill(
    val canvas: Canvas,
    private val context: Context,
    private val overflow: MutableList<String>,
    val pageText: MutableList<String>,
) {
    /**
     * The paint keeps its settings from the last call, so every draw has to set its own textSize
     * and typeface first.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }

    fun raw(
        value: String,
        x: Float,
        y: Float,
        size: Float,
        typeface: Typeface = EuroPdfFonts.regular,
    ) {
        drawLine(value, x, y, size, typeface)
        // Unlike drawLine, this also records the value in pageText.
        pageText += value
    }

    fun drawLine(
        value: String,
        x: Float,
        y: Float,
        size: Float,
        typeface: Typeface = EuroPdfFonts.regular,
    ) {
        paint.textSize = size
        paint.typeface = typeface
        canvas.drawText(value, x, y, paint)
    }

    fun text(
        value: String,
        x: Int,
        y: Int,
        width: Int,
        section: String,
        lines: Int = 1,
        step: Int = 11,
        size: Float = 8f,
    ) {
        // An empty value draws nothing and adds nothing to pageText or overflow.
        if (value.isEmpty()) return
        paint.typeface = EuroPdfFonts.regular
        // The lambda tells the layout whether a line fits the width at a trial size. A null lines
        // result is treated as not fitting.
        val layout = layoutEuroText(value, size, lines) { line, lineSize ->
            paint.textSize = lineSize.toFloat()
            paint.measureText(line) <= width
        }
        val text = layout.lines ?: listOf(context.getString(R.string.europrotocol_appendix_see))
        if (layout.lines == null) overflow += "$section. $value"
        // Baselines sit 2 points above y and step points apart. For example, y=216 and step=11 put
        // the lines at 214 and 225.
        text.forEachIndexed { index, line -> drawLine(line, x.toFloat(), y - 2f + index * step, layout.size) }
        // pageText gets the whole value when it fitted, or the appendix placeholder when it did
        // not.
        pageText += if (layout.lines == null) text.single() else value
    }

    fun cells(value: String, start: Int, y: Int, positions: List<Int>, section: String) {
        // positions are cell centres measured from start. A null layout sends the value to
        // overflow and draws nothing.
        val laid = layoutEuroCells(value, positions)
        if (laid == null) {
            overflow += "$section. $value"
            return
        }
        paint.textSize = 6.8f
        paint.typeface = EuroPdfFonts.cells
        // Each piece is centred on its cell: start + offset − half its measured width.
        laid.forEach { (value, offset) -> canvas.drawText(value, start + offset - paint.measureText(value) / 2, y - 2f, paint) }
        if (laid.isNotEmpty()) pageText += laid.joinToString("") { it.first }
    }

    fun check(x: Int, y: Int) {
        paint.textSize = 9f
        paint.typeface = EuroPdfFonts.bold
        canvas.drawText("×", x - 3f, y + 1f, paint)
    }

    fun driver(d: EuroDriver, right: Boolean, role: String) {
        // The right-hand party's column is shifted 359 points right and 9 points down.
        val shift = if (right) 359 else 0
        val dy = if (right) 9 else 0
        fun text(value: String, x: Int, y: Int, width: Int, part: Int) {
            this.text(value, x + shift, y + dy, width, "$part $role")
        }
        fun cells(value: String, x: Int, y: Int, count: Int, part: Int) =
            this.cells(value, x + shift, y + dy, List(count) { it * 8 + 4 }, "$part $role")
        fun date(value: String, y: Int, part: Int) =
            this.cells(value.filter(Char::isDigit), shift + 127, y + dy, datePositions, "$part $role")
        // Maps a point of the vehicle sketch (0..1) onto the page.
        fun at(point: EuroPoint) =
            Offset(shift + 71f + point.x.toFloat() * 19f, dy + 588f + point.y.toFloat() * 39f)

        text(d.vehicle, 112, 216, 96, 4)
        cells(d.vin, 41, 247, 17, 4)
        cells(d.plate, 141, 259, 8, 4)
        val registration = d.registration.filterNot(Char::isWhitespace)
        // After whitespace is removed, the first 4 characters and the rest go into separate cell
        // groups of 4 and 6.
        cells(registration.take(4), 123, 271, 4, 4)
        cells(registration.drop(4), 160, 271, 6, 4)
        text(d.owner, 107, 287, 101, 5)
        text(d.ownerAddress, 64, 321, 144, 5)
        text(d.driver, 94, 344, 114, 6)
        date(d.birthDate, 375, 6)
        text(d.address, 64, 391, 144, 6)
        cells(d.telephone, 88, 415, 15, 6)
        val license = d.license.filterNot(Char::isWhitespace)
        cells(license.take(4), 123, 427, 4, 6)
        cells(license.drop(4), 160, 427, 6, 6)
        cells(d.category, 89, 448, 4, 6)
        date(d.licenseDate, 448, 6)
        text(d.authority, 103, 473, 105, 6)
        text(d.insurer, 43, 504, 165, 7)
        val policy = d.policy.filterNot(Char::isWhitespace)
        // The last 10 policy characters go into cells. Any longer prefix is written in the narrow
        // text field beside them.
        if (policy.length > 10) text(policy.dropLast(10), 187, 525, 21, 7)
        cells(policy.takeLast(10), 106, 525, 10, 7)
        date(d.policyEnd, 543, 7)
        // true ticks the box at 188, false ticks the box at 156, and null ticks neither.
        d.casco?.let { check((if (it) 188 else 156) + shift, dy + 557) }
        d.impact?.let { point ->
            val start = at(point)
            // The label point sits 14 points toward the outer side of the impact point's half and
            // 10 points above it. The arrow joins the label point and the impact point.
            val text = start + Offset(if (point.x < 0.5) -14f else 14f, -10f)
            paint.strokeWidth = 1f
            drawEuroArrow(canvas, paint, text, start)
            d.damageMarks.map { at(it) }.forEach { mark ->
                canvas.drawCircle(mark.x, mark.y, 1.3f, paint)
            }
        }

        this.text(d.damage, if (right) 437 else 43, dy + 672, if (right) 130 else 165, "9 $role", if (right) 5 else 6)
        this.text(d.remarks, if (right) 452 else 90, dy + 739, if (right) 113 else 118, "10 $role")

        // Numbers outside 1..circumstanceRows.size are dropped. Each remaining number ticks the
        // row at index number−1.
        val circumstances = d.circumstances.filter { it in 1..circumstanceRows.size }
        circumstances.forEach { checked -> check(if (right) 384 else 225, circumstanceRows[checked - 1]) }
        if (d.otherCircumstance.isNotEmpty()) {
            check(if (right) 384 else 225, if (right) 565 else 547)
            this.text(d.otherCircumstance, 245, if (right) 576 else 559, 119, "11 $role")
        }
        // Writes the number of ticks. For example, two circumstances plus other text gives "3".
        this.text(
            (circumstances.size + if (d.otherCircumstance.isNotEmpty()) 1 else 0).toString(),
            if (right) 375 else 222, 592, 14, "11",
        )
    }
}

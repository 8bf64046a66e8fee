/*
 * Renders a sketch onto an Android canvas, clipped to the target rectangle; px scales the sketch's
 * fractional coordinates into that rectangle. Drawing order is roads, car A in the accent color,
 * car B in ink, then the impact cross in accent, so later parts cover earlier ones. One shared
 * Paint carries color, style and path effect from step to step.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.ui.geometry.Offset

/** Draws a sketch (roads, both cars with their exits, the impact) into [bounds] of a canvas. */
fun drawEuroSketch(
  canvas: android.graphics.Canvas,
  bounds: android.graphics.RectF,
  sketch: EuroSketch,
  aLabel: String,
  bLabel: String,
  ink: Int = 0xFF000000.toInt(),
  accent: Int = ink,
  roadInk: Int = ink,
  body: Float = 8f,
  stroke: Float = 0.8f
) {
  val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = stroke }
  // A fraction pair becomes canvas pixels. With bounds from (10, 20) to (110, 220), the point
  // (0.5, 0.25) lands at (60, 70).
  fun px(p: EuroPoint) = Offset(bounds.left + p.x.toFloat() * bounds.width(), bounds.top + p.y.toFloat() * bounds.height())
  fun car(point: EuroPoint, exit: EuroPoint?, angle: Int, label: String, color: Int) {
    paint.color = color
    paint.style = android.graphics.Paint.Style.STROKE
    val center = px(point)
    // The body rectangle is 2 × body long and 1.1 × body wide, so a body of 8 gives 16 by 8.8
    // pixels.
    val length = body
    val width = 0.55f * body
    val radians = Math.toRadians(angle.toDouble())
    val direction = Offset(Math.cos(radians).toFloat() * length, Math.sin(radians).toFloat() * length)
    // The heading arrow runs from one body length ahead of the start position to 2.2 lengths
    // ahead. It is drawn only there, never at the exit.
    drawEuroArrow(canvas, paint, center + direction, center + direction * 2.2f)
    listOfNotNull(center to false, exit?.let(::px)?.let { it to true }).forEach { (pos, next) ->
      canvas.save()
      canvas.rotate(angle.toFloat(), pos.x, pos.y)
      paint.style = android.graphics.Paint.Style.STROKE
      if (next) {
        val dash = length / 4f
        // The exit copy is outlined dashed, with quarter-length dashes and gaps (2 pixels for a
        // body of 8). The effect is cleared right after, so later strokes stay solid.
        paint.pathEffect = android.graphics.DashPathEffect(floatArrayOf(dash, dash), 0f)
      }
      canvas.drawRect(pos.x - length, pos.y - width, pos.x + length, pos.y + width, paint)
      paint.pathEffect = null
      canvas.restore()
      paint.style = android.graphics.Paint.Style.FILL
      paint.textSize = 0.75f * body
      paint.textAlign = android.graphics.Paint.Align.CENTER
      // Shifting the baseline by half of ascent plus descent centers the label on the position.
      // The canvas was restored first, so the text stays upright.
      canvas.drawText(label, pos.x, pos.y - (paint.ascent() + paint.descent()) / 2f, paint)
    }
  }
  canvas.save()
  canvas.clipRect(bounds)
  paint.color = roadInk
  sketch.roads.forEach { road ->
    if (road.size == 1) px(road.first()).let { canvas.drawCircle(it.x, it.y, stroke / 2f, paint) }
    road.zipWithNext().forEach { (start, end) ->
      val from = px(start)
      val to = px(end)
      canvas.drawLine(from.x, from.y, to.x, to.y, paint)
    }
  }
  car(sketch.a, sketch.endA, sketch.angleA, aLabel, accent)
  car(sketch.b, sketch.endB, sketch.angleB, bLabel, ink)
  sketch.impact?.let { point ->
    val center = px(point)
    val reach = 0.42f * body
    paint.color = accent
    canvas.drawLine(center.x - reach, center.y - reach, center.x + reach, center.y + reach, paint)
    canvas.drawLine(center.x - reach, center.y + reach, center.x + reach, center.y - reach, paint)
  }
  canvas.restore()
}

fun drawEuroArrow(canvas: android.graphics.Canvas, paint: android.graphics.Paint, start: Offset, end: Offset) {
  canvas.drawLine(start.x, start.y, end.x, end.y, paint)
  val angle = kotlin.math.atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble()).toFloat()
  // The two arrowhead strokes run back from the tip about 31 degrees to either side of the shaft.
  // Each is four stroke widths plus 2 long, so a stroke of 0.8 gives 5.2 pixels.
  val hook = paint.strokeWidth * 4f + 2f
  listOf(-0.55f, 0.55f).forEach { offset ->
    val a = angle + offset
    canvas.drawLine(end.x, end.y, end.x - kotlin.math.cos(a).toFloat() * hook, end.y - kotlin.math.sin(a).toFloat() * hook, paint)
  }
}

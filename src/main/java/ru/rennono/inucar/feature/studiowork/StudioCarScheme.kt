/*
 * Draws a damage-marker car diagram on an Android Canvas in a fixed 340×390 coordinate space.
 * Three stroked paths are built once and placed by offset: the side outline twice with the second
 * mirrored, the roof once and the end view twice. View names go at fixed anchors, then each damage
 * mark becomes a filled, numbered circle. Every transform is wrapped in save/restoreToCount, so
 * the caller's canvas state is restored.
 */
package ru.rennono.inucar.feature.studiowork

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import ru.rennono.inucar.R

/**
 * Damage-marker car diagram: a 340×390 viewBox drawn with one stroke colour ("ink") at 1.5px.
 * Coordinates stay in the viewBox and are scaled to the canvas size.
 */
object StudioCarScheme {

  const val Width = 340f
  const val Height = 390f

  /** String resources with each view's name, in the order of [anchors]. */
  val titles = listOf(
    R.string.sw_act_right,
    R.string.sw_act_roof,
    R.string.sw_act_left,
    R.string.sw_act_front,
    R.string.sw_act_rear,
  )

  /** Points (top-left of each panel tile) where each view's name is drawn. */
  private val anchors = listOf(
    22f to 17f,
    22f to 115f,
    22f to 213f,
    22f to 305f,
    186f to 305f,
  )

  private val side = Path().apply {
    moveTo(10f, 62f)
    lineTo(14f, 49f)
    quadTo(20f, 42f, 40f, 40f)
    lineTo(82f, 37f)
    quadTo(102f, 20f, 132f, 16f)
    lineTo(190f, 16f)
    quadTo(214f, 18f, 236f, 35f)
    lineTo(270f, 39f)
    quadTo(288f, 42f, 292f, 52f)
    lineTo(294f, 62f)
    quadTo(294f, 68f, 288f, 68f)
    lineTo(258f, 68f)
    // The 36-unit box centres the arch on the wheel at (240, 68), so an 18-unit arch surrounds the
    // 13-unit wheel. Sweeping −180° from angle 0 runs over the top from (258, 68) to (222, 68).
    arcTo(RectF(222f, 50f, 258f, 86f), 0f, -180f, false)
    lineTo(88f, 68f)
    arcTo(RectF(52f, 50f, 88f, 86f), 0f, -180f, false)
    lineTo(16f, 68f)
    quadTo(10f, 68f, 10f, 62f)
    close()
    // Side windows.
    moveTo(94f, 37f)
    quadTo(110f, 24f, 132f, 22f)
    lineTo(158f, 22f)
    lineTo(158f, 37f)
    close()
    moveTo(166f, 22f)
    lineTo(188f, 22f)
    quadTo(208f, 24f, 222f, 37f)
    lineTo(166f, 37f)
    close()
    addCircle(70f, 68f, 13f, Path.Direction.CW)
    addCircle(240f, 68f, 13f, Path.Direction.CW)
    moveTo(160f, 40f)
    lineTo(160f, 66f)
  }

  private val roof = Path().apply {
    addRoundRect(4f, 4f, 296f, 74f, 30f, 30f, Path.Direction.CW)
    moveTo(92f, 10f)
    quadTo(80f, 39f, 92f, 68f)
    moveTo(216f, 10f)
    quadTo(228f, 39f, 216f, 68f)
    addRoundRect(104f, 16f, 204f, 62f, 8f, 8f, Path.Direction.CW)
    // Short ticks at y 30 and 48 stick out 6 units past both sides of the outline.
    listOf(30f, 48f).forEach { y ->
      moveTo(4f, y); lineTo(-2f, y)
      moveTo(296f, y); lineTo(302f, y)
    }
  }

  private val end = Path().apply {
    moveTo(15f, 70f)
    lineTo(15f, 50f)
    quadTo(18f, 40f, 30f, 36f)
    lineTo(40f, 18f)
    quadTo(45f, 12f, 55f, 12f)
    lineTo(85f, 12f)
    quadTo(95f, 12f, 100f, 18f)
    lineTo(110f, 36f)
    quadTo(122f, 40f, 125f, 50f)
    lineTo(125f, 70f)
    close()
    moveTo(44f, 20f)
    lineTo(96f, 20f)
    lineTo(104f, 34f)
    lineTo(36f, 34f)
    close()
    addRect(22f, 46f, 38f, 52f, Path.Direction.CW)
    addRect(102f, 46f, 118f, 52f, Path.Direction.CW)
    moveTo(52f, 58f)
    lineTo(88f, 58f)
    addRoundRect(18f, 68f, 34f, 80f, 3f, 3f, Path.Direction.CW)
    addRoundRect(106f, 68f, 122f, 80f, 3f, 3f, Path.Direction.CW)
  }

  fun draw(
    canvas: Canvas,
    width: Float,
    height: Float,
    ink: Int,
    labels: List<String>,
    marks: List<StudioDamageMark>,
  ) {
    val save = canvas.save()
    // Each axis has its own factor. A 680×780 canvas gives 2 on both axes, while other aspect
    // ratios stretch the drawing, and the stroke width scales too.
    canvas.scale(width / Width, height / Height)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = ink
      style = Paint.Style.STROKE
      strokeWidth = 1.5f // viewBox units, scaled with the canvas
    }
    canvas.drawPath(side, paint, 20f, 12f, mirrored = false)
    canvas.drawPath(roof, paint, 20f, 120f, mirrored = false)
    // Mirrored about x=320, so path x maps to 320 − x and the outline spans 26..310, close to the
    // first copy's 30..314.
    canvas.drawPath(side, paint, 320f, 206f, mirrored = true)
    canvas.drawPath(end, paint, 22f, 300f, mirrored = false)
    canvas.drawPath(end, paint, 186f, 300f, mirrored = false)

    paint.style = Paint.Style.FILL
    paint.textSize = 10f
    // zip stops at the shorter list, so missing labels are skipped and extra labels ignored.
    // Labels stay left-aligned because CENTER is set only afterwards.
    labels.zip(anchors).forEach { (text, point) -> canvas.drawText(text, point.first, point.second, paint) }

    paint.textAlign = Paint.Align.CENTER
    marks.forEachIndexed { index, mark ->
      val cx = mark.x.toFloat() * Width
      val cy = mark.y.toFloat() * Height
      paint.color = 0xFFC7453B.toInt()
      canvas.drawCircle(cx, cy, 9f, paint)
      paint.color = 0xFFFFFFFF.toInt()
      // Marks are numbered from 1 in list order. The 3.5-unit baseline shift roughly centres the
      // 10-unit text in the 9-unit circle.
      canvas.drawText((index + 1).toString(), cx, cy + 3.5f, paint)
    }
    canvas.restoreToCount(save)
  }

  private fun Canvas.drawPath(
    path: Path,
    paint: Paint,
    dx: Float,
    dy: Float,
    mirrored: Boolean,
  ) {
    val save = save()
    translate(dx, dy)
    // Flipping after the translate mirrors about the new origin, so the path extends leftwards
    // from dx.
    if (mirrored) scale(-1f, 1f)
    drawPath(path, paint)
    restoreToCount(save)
  }
}

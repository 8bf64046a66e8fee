/*
 * Paints a car interior (roof, windshield, dashboard, doors, steering wheel and seats) in an
 * 800x600 design space, either on screen through a Compose Canvas or off screen into an 800x600
 * bitmap. Both entry points go through drawInteriorCabin, which scales to the target size and
 * paints the parts back to front. Each part's fill comes from its zone setup via finish. The
 * showroom flag turns on material textures and gold outlines for the selected zone, while the
 * bitmap path uses flat fills. Small geometry helpers build rounded panels and polygons, and a
 * point-in-polygon test is exposed to the module.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import ru.rennono.inucar.ui.design.InUCarPalette

@Composable
fun InteriorCabinDrawing(look: InteriorLook, zone: InteriorShowroomZone?, modifier: Modifier = Modifier) {
    // The on-screen view always draws in showroom mode, and the canvas size sets the scale
    // factors.
    Canvas(modifier) { drawInteriorCabin(look, showroom = true, selectedZone = zone) }
}

fun renderInteriorCabinFrame(look: InteriorLook): Bitmap {
    // The bitmap matches the 800x600 design space. The draw size comes from
    // InteriorCabinGeometry.size, which sets the scale factors inside drawInteriorCabin.
    val frame = ImageBitmap(800, 600)
    val scope = CanvasDrawScope()
    val target = androidx.compose.ui.graphics.Canvas(frame)
    // With no composition available, density is fixed at 1 and layout direction at left-to-right,
    // so one design unit maps to one pixel when the geometry size is 800x600.
    scope.draw(Density(1f), LayoutDirection.Ltr, target, InteriorCabinGeometry.size) {
        drawInteriorCabin(look, showroom = false, selectedZone = null)
    }
    return frame.asAndroidBitmap()
}

fun DrawScope.drawInteriorCabin(look: InteriorLook, showroom: Boolean, selectedZone: InteriorShowroomZone?) {
    val layout = InteriorCabinGeometry
    // Clipping to the draw bounds keeps strokes and the 600-unit console from spilling out. For
    // example, a 400x300 canvas gives factors of 0.5, so design point (400, 56) lands at (200,
    // 28).
    clipRect {
        // All coordinates below are in an 800x600 design space.
        scale(size.width / 800f, size.height / 600f, Offset.Zero) {
            val roofSetup = look.setup(InteriorZone.Headliner)
            // A headliner with no color or material falls back to the factory roof color. The
            // gradient fades it through shadow to black over the full 600-unit height.
            val roofColor = roofSetup.finish(CabinPaint.FactoryRoof)
            drawRect(
                Brush.verticalGradient(listOf(roofColor, CabinPaint.RoofShadow, Color.Black), 0f, 600f),
                size = layout.size,
            )
            if (showroom) {
                val roof = layout.roofPath()
                // A headliner without a material is shown as Fabric texture in the showroom.
                drawInteriorPanel(roof, roofSetup.material ?: InteriorMaterial.Fabric, fallback = roofColor)
                drawZoneOutline(roof, selectedZone == InteriorShowroomZone.Headliner)
            }

            val glass = polygon(91f, 188f, 182f, 56f, 618f, 56f, 709f, 188f, 675f, 249f, 125f, 249f)
            drawPath(glass, Brush.verticalGradient(listOf(CabinPaint.GlassTop, CabinPaint.GlassBottom), 56f, 245f))
            // Clipping to the windshield keeps the horizon band and the faint reflection strip
            // inside the glass.
            if (showroom) clipPath(glass) {
                drawPath(
                    polygon(106f, 197f, 317f, 153f, 487f, 153f, 693f, 197f, 671f, 249f, 128f, 249f),
                    CabinPaint.Horizon.copy(alpha = 0.48f),
                )
                drawPath(
                    polygon(388f, 154f, 412f, 154f, 436f, 238f, 364f, 238f),
                    Color.White.copy(alpha = 0.13f),
                    style = Stroke(1f),
                )
            }
            // The frame stroke is drawn after the glass contents so its 12-unit border hides their
            // edges.
            drawPath(glass, Color.Black.copy(alpha = 0.70f), style = Stroke(12f))
            drawPath(panel(355f, 69f, 90f, 19f, 8f).toPath(), Color.Black.copy(alpha = 0.8f))

            // The call order is the paint order: doors cover dashboard edges, and seats are drawn
            // last so they sit in front.
            drawDashboard(look.setup(InteriorZone.Decor), showroom, selectedZone == InteriorShowroomZone.Decor)
            drawDoors(look.setup(InteriorZone.Doors), showroom, selectedZone == InteriorShowroomZone.Doors)
            // Off screen the factory wheel is always drawn. In the showroom it is skipped when a
            // wheel is configured, but the wheel-area outline can still appear.
            if (!showroom || look.wheel == null) drawFactoryWheel(look.wheel != null)
            drawZoneOutline(Path().apply { addOval(layout.wheelArea) }, selectedZone == InteriorShowroomZone.Wheel)
            val seatSetup = look.setup(InteriorZone.Seats)
            layout.seats.forEach { side -> drawSeat(side.toFloat(), seatSetup, showroom, selectedZone == InteriorShowroomZone.Seats) }
        }
    }
}

private fun DrawScope.drawDashboard(decor: ZoneSetup, showroom: Boolean, selected: Boolean) {
    val bar = Path().apply {
        moveTo(80f, 252f)
        quadraticTo(400f, 142f, 720f, 252f)
        lineTo(688f, 326f)
        lineTo(112f, 326f)
        close()
    }
    if (showroom) {
        drawPath(bar, Brush.verticalGradient(listOf(CabinPaint.DashLight, CabinPaint.DashShadow), 205f, 326f))
    } else {
        drawPath(bar, CabinPaint.Console)
    }
    val dashColor = decor.finish(CabinPaint.FactoryTrim)
    // Passing a null material makes drawInteriorPanel fill flat, so the bitmap frame never shows
    // textures.
    val material = if (showroom) decor.material else null
    val dashTrim = InteriorCabinGeometry.trim.toPath()
    val console = InteriorCabinGeometry.consoleTrim.toPath()
    drawInteriorPanel(dashTrim, material, fallback = dashColor)
    drawPath(panel(358f, 211f, 84f, 57f, 8f).toPath(), Color.Black)
    drawPath(panel(365f, 218f, 70f, 36f, 3f).toPath(), CabinPaint.Display)
    drawPath(polygon(362f, 279f, 438f, 279f, 475f, 600f, 325f, 600f), CabinPaint.Console)
    // The console trim reuses the dash color at 72% alpha when it falls back to a flat fill.
    drawInteriorPanel(console, material, fallback = dashColor.copy(alpha = 0.72f))
    drawZoneOutline(dashTrim, selected)
    drawZoneOutline(console, selected)
}

private fun DrawScope.drawDoors(doors: ZoneSetup, showroom: Boolean, selected: Boolean) {
    val trim = doors.finish(CabinPaint.FactoryDoor)
    val stitchColor = doors.stitch.color.previewColor(trim)
    // In the showroom, doors with no material show SmoothLeather texture.
    val material = if (showroom) doors.material ?: InteriorMaterial.SmoothLeather else null
    InteriorCabinGeometry.doors.forEach { right ->
        val base = polygon(InteriorCabinGeometry.door(right, false))
        val trimmed = polygon(InteriorCabinGeometry.door(right, true))
        drawPath(base, CabinPaint.DoorEdge)
        drawInteriorPanel(trimmed, material, fallback = trim)
        // Diamond stitching appears only in the showroom. Otherwise the trim edge gets a dashed
        // seam: 2.5 units wide, with 5-unit dashes and 6-unit gaps.
        if (showroom && doors.stitch.diamond) drawInteriorStitch(trimmed, stitchColor, diamond = true, unit = 2f)
        else drawStitch(trimmed, stitchColor, 2.5f, 5f, 6f)
        // The handle highlight sits at x 719 on the right door and x 29 on the left.
        drawPath(panel(if (right) 719f else 29f, 304f, 52f, 9f, 4f).toPath(), Color.White.copy(alpha = 0.34f))
        drawZoneOutline(base, selected)
    }
}

private fun DrawScope.drawFactoryWheel(configured: Boolean) {
    val wheel = Path().apply { addOval(Rect(175f, 219f, 276f, 320f)) }
    // A configured wheel changes only the rim color, and the hub keeps its fixed color.
    val rim = if (configured) CabinPaint.ConfiguredWheelRim else CabinPaint.WheelRim
    drawPath(wheel, rim, style = Stroke(16f))
    drawPath(wheel, Color.White.copy(alpha = 0.18f), style = Stroke(2f))
    drawPath(panel(179f, 258f, 93f, 13f, 5f).toPath(), rim)
    drawPath(panel(214f, 261f, 22f, 54f, 8f).toPath(), rim)
    drawPath(panel(204f, 253f, 42f, 29f, 11f).toPath(), CabinPaint.WheelHub)
}

private fun DrawScope.drawSeat(x: Float, seat: ZoneSetup, showroom: Boolean, selected: Boolean) {
    val baseColor = seat.finish(CabinPaint.FactorySeat)
    // The bolster color overrides the seat's base finish only when sideColor is set.
    val sideColor = seat.sideColor?.let { side -> materialColor(side.rgb) } ?: baseColor
    val seam = seat.stitch.color.previewColor(baseColor)
    val material = seat.material ?: InteriorMaterial.SmoothLeather
    val back = InteriorCabinGeometry.seatContour(x).toPath()
    val cushion = panel(35f + x, 386f, 126f, 212f, 27f).toPath()
    val head = InteriorCabinGeometry.headrest(x).toPath()
    // With a side color, the seatback is textured as SmoothLeather tinted by that color. Off
    // screen it gets a diagonal fade to black instead.
    if (showroom) drawInteriorPanel(back, if (seat.sideColor == null) material else InteriorMaterial.SmoothLeather, fallback = sideColor)
    else drawPath(back, Brush.linearGradient(listOf(sideColor, sideColor, Color.Black), start = Offset(x, 373f), end = Offset(110f + x, 683f)))
    drawPath(back, Color.Black.copy(alpha = 0.54f), style = Stroke(3f))
    drawInteriorPanel(cushion, if (showroom) material else null, fallback = baseColor)
    drawInteriorStitch(cushion, seam, seat.stitch.diamond, 2f)
    // Off screen the headrest uses the side color, in the showroom the base color.
    drawInteriorPanel(head, if (showroom) material else null, fallback = if (showroom) baseColor else sideColor)
    drawPath(head, Color.Black.copy(alpha = 0.64f), style = Stroke(3f))
    drawStitch(panel(x + 60f, 325f, 76f, 49f, 17f).toPath(), seam, 2f, 4f, 5f)
    drawZoneOutline(back, selected)
    drawZoneOutline(head, selected)
}

// Without a material the panel is filled flat; otherwise the material texture is drawn clipped to the panel.
private fun DrawScope.drawInteriorPanel(path: Path, material: InteriorMaterial?, fallback: Color) {
    if (material == null) {
        drawPath(path, fallback)
        return
    }
    // Translating to the bounds' top-left corner starts the texture at the panel's corner instead
    // of the canvas origin.
    val bounds = path.getBounds()
    clipPath(path) {
        translate(bounds.left, bounds.top) {
            drawInteriorMaterial(material, fallback, bounds.size, 1.65f)
        }
    }
}

/**
 * Precedence: an explicit color wins, then the material's own color, then the factory color.
 */
private fun ZoneSetup.finish(factory: Color): Color =
    color?.rgb?.let { raw -> materialColor(raw) }
        ?: material?.rgb?.let { raw -> materialColor(raw) }
        ?: factory

private fun DrawScope.drawStitch(path: Path, stitch: Color, width: Float, dash: Float, gap: Float) {
    drawPath(path, stitch, style = Stroke(width, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap))))
}

private fun DrawScope.drawZoneOutline(path: Path, selected: Boolean) {
    if (!selected) return
    // The wide faint stroke under the narrow strong one gives the gold outline a glow.
    drawPath(path, InUCarPalette.gold.copy(alpha = 0.20f), style = Stroke(9f))
    drawPath(path, InUCarPalette.gold.copy(alpha = 0.91f), style = Stroke(3f))
}

/**
 * For example, panel(355f, 69f, 90f, 19f, 8f) covers x 355–445 and y 69–88, with 8-unit corners.
 */
internal fun panel(x: Float, y: Float, width: Float, height: Float, radius: Float) =
    RoundRect(Rect(x, y, x + width, y + height), CornerRadius(radius, radius))

private fun RoundRect.toPath() = Path().also { path -> path.addRoundRect(this) }

/**
 * The values are read as x,y pairs, so the count must be even.
 */
private fun polygon(vararg points: Float) = polygon(points.toList().chunked(2).map { pair -> Offset(pair[0], pair[1]) })

private fun polygon(points: List<Offset>) = Path().apply {
    // The list must not be empty, because first() is read before any lines are added.
    moveTo(points.first().x, points.first().y)
    points.drop(1).forEach { point -> lineTo(point.x, point.y) }
    close()
}

// Ray-casting point-in-polygon test.
internal fun List<Offset>.encloses(point: Offset): Boolean {
    var inside = false
    // Starting from the last vertex closes the ring, so the first edge runs from the last point to
    // the first.
    var previous = last()
    for (current in this) {
        // Only edges that cross the point's horizontal line count, and this also keeps the divisor
        // below non-zero. For square (0,0),(10,0),(10,10),(0,10) and point (5,5), the crossings
        // are at x 0 and x 10. Only 5 < 10 toggles, so the result is true.
        if ((current.y > point.y) != (previous.y > point.y)) {
            val x = current.x + (previous.x - current.x) * (point.y - current.y) / (previous.y - current.y)
            if (point.x < x) inside = !inside
        }
        previous = current
    }
    return inside
}

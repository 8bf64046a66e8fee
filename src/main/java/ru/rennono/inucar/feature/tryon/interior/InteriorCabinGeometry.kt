/*
 * Lays out the cabin in a fixed 800 by 600 design space, giving drawing code its panels, door
 * outlines and roof curve, and zoneAt, which maps a tap back onto the same shapes. zoneAt tests
 * seats, doors, wheel, decor and headliner in that order, so where shapes overlap the earlier zone
 * wins. roofPath and zoneAt's roof line both derive from RoofEdge and RoofControl.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

internal object InteriorCabinGeometry {
    const val Width = 800
    const val Height = 600

    val size = Size(Width.toFloat(), Height.toFloat())
    val wheelArea = Rect(159f, 207f, 293f, 328f)
    private const val RoofControl = 128f
    private const val RoofEdge = 56f

    /** Outer artwork box. */
    val wheelArtwork = Size(188f, 128f)
    val trim = panel(116f, 248f, 568f, 20f, 8f)
    val consoleTrim = panel(378f, 354f, 44f, 99f, 17f)

    // Touch targets extend beyond the drawn trims: vertically for the
    // horizontal strip, horizontally for the console strip.
    private val trimHitArea = Rect(
        trim.left,
        trim.top - 38f,
        trim.right,
        trim.bottom + 38f,
    )
    private val consoleHitArea = Rect(
        consoleTrim.left - 10f,
        consoleTrim.top,
        consoleTrim.right + 10f,
        consoleTrim.bottom,
    )

    val seats = listOf(142f, 462f)

    val doors = listOf(false, true)

    fun seatContour(x: Float) = panel(x, 373f, 196f, 256f, 47f)
    fun headrest(x: Float) = panel(x + 51f, 316f, 94f, 68f, 23f)

    fun door(mirrored: Boolean, inset: Boolean): List<Offset> {
        val base = if (inset) {
            listOf(
                Offset(0f, 283f), Offset(92f, 281f), Offset(123f, 332f),
                Offset(96f, 508f), Offset(0f, 528f)
            )
        } else {
            listOf(
                Offset(0f, 192f), Offset(93f, 220f), Offset(154f, 329f),
                Offset(120f, Height.toFloat()), Offset(0f, Height.toFloat())
            )
        }
        // Mirroring reflects x across the width, so (93, 220) becomes (707, 220).
        return if (!mirrored) base else base.map { Offset(Width - it.x, it.y) }
    }

    fun roofPath() = Path().apply {
        moveTo(0f, 0f)
        lineTo(Width.toFloat(), 0f)
        lineTo(Width.toFloat(), RoofEdge)
        // With control point (400, 128) and both ends at y 56, the curve's lowest point is y 92 at
        // the middle.
        quadraticTo(Width / 2f, RoofControl, 0f, RoofEdge)
        close()
    }

    /**
     * Returns null when the viewport is empty or non-finite, or the tap is non-finite or outside
     * it; the right and bottom edges count as outside.
     */
    fun zoneAt(tap: Offset, viewport: Size): InteriorShowroomZone? {
        if (!viewport.width.isFinite() || !viewport.height.isFinite() ||
            viewport.width <= 0f || viewport.height <= 0f ||
            !tap.x.isFinite() || !tap.y.isFinite() ||
            tap.x < 0f || tap.x >= viewport.width ||
            tap.y < 0f || tap.y >= viewport.height) return null

        // Each axis scales on its own, so a tap at (200, 150) in a 400 by 300 viewport maps to
        // (400, 300).
        val x = tap.x / viewport.width * Width
        val y = tap.y / viewport.height * Height
        val point = Offset(x, y)
        val normalizedWheelX = (x - wheelArea.center.x) / (wheelArea.width / 2f)
        val normalizedWheelY = (y - wheelArea.center.y) / (wheelArea.height / 2f)
        // Height of the roof's quadratic curve at this x.
        val roofLine = RoofEdge + 2f * (RoofControl - RoofEdge) * (x / Width) * (1f - x / Width)

        // Checked in priority order: seats, doors, wheel, decor, headliner.
        if (seats.any { seatContour(it).contains(point) || headrest(it).contains(point) }) {
            return InteriorShowroomZone.Seats
        }
        if (doors.any { door(it, false).encloses(point) }) return InteriorShowroomZone.Doors
        // Inside the ellipse inscribed in wheelArea; a point exactly on its edge scores 1 and
        // still counts.
        if (normalizedWheelX * normalizedWheelX + normalizedWheelY * normalizedWheelY <= 1f) {
            return InteriorShowroomZone.Wheel
        }
        if (trimHitArea.contains(point) || consoleHitArea.contains(point)) {
            return InteriorShowroomZone.Decor
        }
        // This matches the roof curve exactly, because x falls linearly along the path: at x 400
        // the line is at 92, at either edge at 56.
        if (y <= roofLine) return InteriorShowroomZone.Headliner
        return null
    }
}

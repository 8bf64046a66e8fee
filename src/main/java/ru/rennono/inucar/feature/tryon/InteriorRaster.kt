/*
 * Rasterises a zone's strokes and ellipses into a row-major byte plane of width × height cells,
 * setting covered cells to 1 and never clearing any. Coordinates are fractions scaled by width - 1
 * and height - 1. mark filters shapes by their protected flag and validity, and line turns each
 * stroke segment into a rounded capsule. Both shapes fill through area, which clamps the box to
 * the image and calls checkpoint on each row divisible by 32.
 */
package ru.rennono.inucar.feature.tryon

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal class InteriorRaster(
    val width: Int,
    val height: Int,
    val checkpoint: () -> Unit,
) {
    fun mark(plane: ByteArray, zone: MaskZone, protected: Boolean) {
        zone.strokes.forEach { stroke ->
            if (stroke.protected != protected || stroke.width !in 0.001f..0.2f || stroke.points.isEmpty() ||
                !stroke.points.all(MarkPoint::valid)
            ) return@forEach
            // Stroke width is a fraction of the longer side with a 1-pixel floor: width 0.01 on a
            // 1000×800 image gives radius 10.
            val radius = max(1.0, stroke.width.toDouble() * max(width, height))
            // Starting from the first point makes the first segment zero-length, so a single-point
            // stroke still draws a disc.
            var previous = stroke.points.first()
            stroke.points.forEach { point ->
                line(plane, previous, point, radius)
                previous = point
            }
        }
        zone.ellipses.forEach { ellipse ->
            if (ellipse.protected != protected || !ellipse.center.valid() || ellipse.xRadius !in 0.001f..0.5f ||
                ellipse.yRadius !in 0.001f..0.5f
            ) return@forEach
            val centerX = ellipse.center.x.toDouble() * (width - 1)
            val centerY = ellipse.center.y.toDouble() * (height - 1)
            // Radii scale per axis, so equal x and y radii give an ellipse rather than a circle on
            // a non-square image.
            val radiusX = max(1.0, ellipse.xRadius.toDouble() * (width - 1))
            val radiusY = max(1.0, ellipse.yRadius.toDouble() * (height - 1))
            val left = floor(centerX - radiusX).toInt().coerceIn(0, width - 1)
            val right = ceil(centerX + radiusX).toInt().coerceIn(0, width - 1)
            val top = floor(centerY - radiusY).toInt().coerceIn(0, height - 1)
            val bottom = ceil(centerY + radiusY).toInt().coerceIn(0, height - 1)
            area(plane, left.toDouble(), right.toDouble(), top.toDouble(), bottom.toDouble()) { x, y ->
                val nx = (x - centerX) / radiusX
                val ny = (y - centerY) / radiusY
                nx * nx + ny * ny <= 1.0
            }
        }
    }

    private inline fun area(
        plane: ByteArray,
        minX: Double,
        maxX: Double,
        minY: Double,
        maxY: Double,
        contains: (Int, Int) -> Boolean,
    ) {
        val left = floor(minX).toInt().coerceIn(0, width - 1)
        val right = ceil(maxX).toInt().coerceIn(0, width - 1)
        val top = floor(minY).toInt().coerceIn(0, height - 1)
        val bottom = ceil(maxY).toInt().coerceIn(0, height - 1)
        var y = top
        while (y <= bottom) {
            if (y % 32 == 0) checkpoint()
            for (x in left..right) {
                if (contains(x, y)) {
                    plane[y * width + x] = 1
                }
            }
            y++
        }
    }

    private fun line(plane: ByteArray, start: MarkPoint, end: MarkPoint, radius: Double) {
        val sx = start.x.toDouble() * (width - 1)
        val sy = start.y.toDouble() * (height - 1)
        val ex = end.x.toDouble() * (width - 1)
        val ey = end.y.toDouble() * (height - 1)
        val dx = ex - sx
        val dy = ey - sy
        val length = dx * dx + dy * dy
        // Distance from each pixel to the nearest point of the segment
        area(plane, min(sx, ex) - radius, max(sx, ex) + radius, min(sy, ey) - radius, max(sy, ey) + radius) { x, y ->
            val t = if (length == 0.0) 0.0 else (((x - sx) * dx + (y - sy) * dy) / length).coerceIn(0.0, 1.0)
            val px = x - (sx + t * dx)
            val py = y - (sy + t * dy)
            px * px + py * py <= radius * radius
        }
    }
}

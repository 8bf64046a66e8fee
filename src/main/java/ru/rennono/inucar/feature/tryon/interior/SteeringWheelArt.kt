/*
 * Draws a stylised steering wheel and its shift paddles on a Compose Canvas, using fixed
 * coordinates in a 320x218 design space that is scaled to fit the available area. SteeringWheelArt
 * sets up a translate-and-scale transform, and drawWheel then builds paddle, hub, rim, grip and
 * centre-pad paths and fills them in layers, so later shapes paint over earlier ones. Right-hand
 * shapes are made by reflecting left-hand ones across x = 160. Open rim curves are turned into
 * fillable bands with Android Paint and PathMeasure helpers. Carbon weave, perforation and marker
 * patterns are clipped to a shape between a canvas save and restore. When lit, the filled outlines
 * collected while drawing are unioned and covered with one white highlight gradient.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PathMeasure
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import ru.rennono.inucar.ui.design.InUCarPalette
import kotlin.math.abs

/**
 * Renders the wheel at a fixed 320:218 aspect ratio; back draws the darker rear view without
 * materials or stitching, and lit adds the highlight overlay.
 */
@Composable
fun SteeringWheelArt(
    config: SteeringWheelConfig,
    back: Boolean,
    lit: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier.aspectRatio(320f / 218f)) {
        // The artwork is drawn in a 320x218 design space, scaled to fit and centred.
        val scale = minOf(size.width / 320f, size.height / 218f)
        // Written as a negated comparison so that a NaN scale returns early as well as a zero one.
        if (!(scale > 0f)) return@Canvas

        with(drawContext) {
            // The size is written back next to restore so that the outer scope sees its original
            // size even if drawing throws.
            val saved = size
            canvas.save()
            try {
                // For example, a 640x218 canvas gives scale = min(2, 1) = 1, so the art is shifted
                // right by (640 - 320) / 2 = 160 and not shifted down.
                transform.translate(
                    left = (transform.size.width - 320f * scale) / 2f,
                    top = (transform.size.height - 218f * scale) / 2f
                )
                // Scaling about the already translated origin means every coordinate in drawWheel
                // is in design units.
                transform.scale(scale, scale, Offset.Zero)
                drawWheel(config, back, lit)
            } finally {
                canvas.restore()
                size = saved
            }
        }
    }
}

/**
 * Draws a single paddle stretched over the whole canvas; selected switches it to a 36%-alpha gold
 * fill with a gold outline.
 */
@Composable
fun SteeringPaddleArt(
    model: Int,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier) {
        val path = paddleShape(model, Rect(Offset.Zero, size))
        drawPath(path, if (selected) InUCarPalette.gold.copy(alpha = .36f) else InUCarPalette.pressed)
        drawPath(
            path,
            color = if (selected) InUCarPalette.gold else InUCarPalette.tertiaryText,
            style = Stroke(1.5f)
        )
    }
}

/**
 * Draw order sets the layering. ownedShapes collects the fillable outline of each visible part for
 * the lit overlay.
 */
private fun DrawScope.drawWheel(config: SteeringWheelConfig, back: Boolean, lit: Boolean) {
    val top = topPath(config.shape)
    val bottom = bottomPath(config.shape)
    // gripPath is built twice because mirror returns a new reflected path, which leaves the left
    // grip path as it was.
    val grip = listOf(gripPath(), mirror(gripPath()))
    val rims = listOf(top, bottom) + grip
    val ownedShapes = mutableListOf<Path>()

    if (config.paddles.enabled) {
        // The left paddle spans x 37..85 and y 58..152, so its mirror lands at x 235..283.
        val paddle = paddleShape(config.paddles.model, Rect(37f, 58f, 85f, 152f))
        listOf(paddle, mirror(paddle)).forEach { item ->
            when {
                // The rear view gets a plain gradient. The front view gets carbon tinted burgundy
                // only for CarbonRed (graphite otherwise), with the forged pattern only for
                // Forged.
                back -> shade(item, listOf(gray(.23f), gray(.11f)))
                else -> drawCarbon(
                    item,
                    materialColor(
                        if (config.paddles.material == PaddleMaterial.CarbonRed) {
                            SteeringWheelColor.burgundy.rgb
                        } else {
                            SteeringWheelColor.graphite.rgb
                        }
                    ),
                    config.paddles.material == PaddleMaterial.Forged
                )
            }
            drawPath(item, Color.White.copy(alpha = if (back) .12f else .32f), style = Stroke(1f))
            ownedShapes += item
        }
    }

    // The two side spokes and the lower spoke are merged into one path, so a single shading
    // gradient spans the whole hub.
    val hub = polygon(66f, 87f, 130f, 96f, 137f, 133f, 76f, 113f, 62f, 107f).let {
        Path().apply {
            addPath(it)
            addPath(mirror(it))
            addPath(polygon(132f, 124f, 188f, 124f, 174f, 191f, 146f, 191f))
        }
    }
    shade(
        hub,
        if (back) listOf(gray(.19f), gray(.10f)) else listOf(gray(.37f), gray(.16f))
    )
    drawPath(hub, Color.White.copy(alpha = .12f), style = Stroke(.9f))
    ownedShapes += hub

    // Each 25-unit band sits inside the 27-unit base stroke drawn below, leaving a 1-unit edge of
    // base grey on each side of the material fill.
    val rimMasks = rims.associateWith { path -> stroked(path, 25f) }
    rims.forEach { path ->
        drawPath(
            path,
            color = gray(if (back) .17f else .31f),
            style = rimStroke(27f)
        )
        // The band outline is collected rather than the open curve, because an unclosed curve has
        // no fill area to union.
        ownedShapes += rimMasks.getValue(path)
    }

    // The rear view shades all four bands alike. The front view puts carbon on the top and bottom,
    // grip material on the sides, then the marker and stitching.
    if (back) {
        rimMasks.values.forEach { band ->
            shade(band, listOf(gray(.16f), gray(.075f)))
        }
    } else {
        listOf(top, bottom).forEach { path ->
            val band = rimMasks.getValue(path)
            drawCarbon(
                band,
                materialColor(config.rimEnds.carbonTint.rgb),
                config.rimEnds.material == RimMaterial.ForgedCarbon
            )
        }
        grip.forEach { path ->
            drawGrip(path, rimMasks.getValue(path), config)
        }
        drawMarker(rimMasks.getValue(top), config)

        // The stitching curve runs just inside the left grip; its mirror covers the right grip.
        val wing = Path().apply {
            moveTo(79f, 69f)
            cubicTo(67f, 93f, 66f, 120f, 82f, 144f)
        }
        drawThread(wing, config.thread)
        drawThread(mirror(wing), config.thread)
    }

    // The centre pad is drawn last, so it covers the middle of the hub and the inner spoke ends.
    val center = Path().apply {
        moveTo(117f, 87f)
        quadraticBezierTo(160f, 75f, 203f, 87f)
        quadraticBezierTo(217f, 92f, 213f, 106f)
        quadraticBezierTo(209f, 126f, 195f, 135f)
        quadraticBezierTo(160f, 149f, 125f, 135f)
        quadraticBezierTo(111f, 126f, 107f, 106f)
        quadraticBezierTo(103f, 92f, 117f, 87f)
        close()
    }
    shade(
        center,
        if (back) listOf(gray(.26f), gray(.16f)) else listOf(gray(.46f), gray(.30f))
    )
    drawPath(center, Color.White.copy(alpha = if (back) .10f else .24f), style = Stroke(1f))
    ownedShapes += center

    // The list always holds at least the hub, four rim bands and the centre, so reduce never sees
    // an empty list. The union keeps the highlight from doubling where shapes overlap, and the
    // gradient fades out at 72% of the way from (60,14) to (253,197).
    if (lit) {
        val combined = ownedShapes.reduce { first, second ->
            Path.combine(PathOperation.Union, first, second)
        }
        drawPath(
            combined,
            Brush.linearGradient(
                0f to Color.White.copy(alpha = .27f),
                .39f to Color.White.copy(alpha = .09f),
                .72f to Color.Transparent,
                start = Offset(60f, 14f),
                end = Offset(253f, 197f)
            )
        )
    }
}

/**
 * Both variants start at the grip's top end (72,63) and finish at its mirror (248,63). OpenTop
 * leaves a gap between x 110 and 210 by starting a second contour, while the closed arch peaks at
 * y 21 over x 160.
 */
private fun topPath(shape: WheelShape): Path = Path().apply {
    moveTo(72f, 63f)
    if (shape == WheelShape.OpenTop) {
        cubicTo(83f, 43f, 96f, 33f, 110f, 29f)
        moveTo(210f, 29f)
        cubicTo(224f, 33f, 237f, 43f, 248f, 63f)
    } else {
        cubicTo(89f, 34f, 121f, 21f, 160f, 21f)
        cubicTo(199f, 21f, 231f, 34f, 248f, 63f)
    }
}

/**
 * Both variants run from the grip's bottom end (76,151) to its mirror at x 244. FlatBottom has a
 * straight run at y 181, and the round bottom dips to y 194.
 */
private fun bottomPath(shape: WheelShape): Path = Path().apply {
    moveTo(76f, 151f)
    if (shape == WheelShape.FlatBottom) {
        quadraticBezierTo(95f, 181f, 118f, 181f)
        lineTo(202f, 181f)
        quadraticBezierTo(225f, 181f, 244f, 151f)
    } else {
        cubicTo(95f, 176f, 124f, 194f, 160f, 194f)
        cubicTo(196f, 194f, 225f, 176f, 244f, 151f)
    }
}

/**
 * Its endpoints match the start points of the top and bottom paths, so the rim pieces meet with
 * their round caps overlapping.
 */
private fun gripPath(): Path = Path().apply {
    moveTo(72f, 63f)
    cubicTo(57f, 87f, 54f, 123f, 76f, 151f)
}

/**
 * The fill is laid down first, then a gradient: a light darkening for Alcantara, and a
 * highlight-to-shadow sweep for the other materials.
 */
private fun DrawScope.drawGrip(path: Path, band: Path, config: SteeringWheelConfig) {
    val grip = config.grip
    val fill = materialColor(grip.color.rgb)
    drawPath(band, fill)
    shade(
        band,
        if (grip.material == GripMaterial.Alcantara) {
            listOf(Color.Black.copy(alpha = .05f), Color.Black.copy(alpha = .24f))
        } else {
            listOf(Color.White.copy(alpha = .17f), Color.Transparent, Color.Black.copy(alpha = .45f))
        }
    )

    if (grip.material == GripMaterial.Perforated) {
        val dots = Path()
        val bounds = band.getBounds()
        var y = bounds.top.toInt()
        while (y < bounds.bottom.toInt()) {
            // Rows are staggered by 2 units: (y % 8) / 2 and ((y + 4) % 8) / 2 always differ by 2,
            // e.g. y = 60 gives 2 and y = 64 gives 0.
            var x = bounds.left.toInt() + ((y % 8) / 2)
            while (x < bounds.right.toInt()) {
                dots.addOval(Rect(Offset(x.toFloat(), y.toFloat()), Size(1.4f, 1.4f)))
                x += 4
            }
            y += 4
        }
        val saved = size
        with(drawContext) {
            canvas.save()
            try {
                // The dot grid covers the band's bounding box; clipping keeps only the dots that
                // fall on the band.
                transform.clipPath(band, ClipOp.Intersect)
                drawPath(dots, Color.Black.copy(alpha = .57f))
            } finally {
                canvas.restore()
                size = saved
            }
        }
    }

    if (grip.carbonInserts) {
        // The insert covers 78% to 96% of the grip's length, near its lower end, as a 14-unit
        // band. It uses the rim-ends carbon tint and always the plain weave.
        val insert = stroked(segment(path, .78f, .96f), 14f)
        drawCarbon(insert, materialColor(config.rimEnds.carbonTint.rgb), false)
        drawPath(insert, Color.White.copy(alpha = .18f), style = Stroke(.7f))
    }
}

private fun DrawScope.drawCarbon(path: Path, tint: Color, forged: Boolean) {
    val bounds = path.getBounds()
    drawPath(path, tint)
    shade(path, listOf(Color.Black.copy(alpha = .30f), Color.Black.copy(alpha = .65f)))
    val weaveA = Path()
    val weaveB = Path()
    val cell = if (forged) 9 else 6
    // The grid reaches one cell past each edge so that offset or tilted tiles still cover the
    // borders; e.g. left 37 with cell 6 gives startCol 5, so the tiles begin at x 30.
    val startRow = bounds.top.toInt() / cell - 1
    val endRow = bounds.bottom.toInt() / cell + 1
    val startCol = bounds.left.toInt() / cell - 1
    val endCol = bounds.right.toInt() / cell + 1

    for (row in startRow..endRow) {
        for (column in startCol..endCol) {
            // Odd rows shift by half a cell to stagger the pattern.
            val x = column * cell + if (row % 2 == 0) 0 else cell / 2
            val y = row * cell
            // This is a repeatable per-cell value, so the forged pattern comes out the same on
            // every frame: modulo 5 lifts tile corners by 0 to 4 units, and every value divisible
            // by 3 adds a dark flake.
            val variation = abs(row * 29 + column * 17)
            if (forged) {
                val tile = polygon(
                    x.toFloat(), y + (variation % 5).toFloat(),
                    x + 5f, y - 2f,
                    x + 9f, y + 1f + (variation % 5),
                    x + 4f, y + 7f
                )
                weaveA.addPath(tile)
                if (variation % 3 == 0) {
                    val flake = polygon(
                        x + 3f, y + 8f,
                        x + 9f, y + 4f,
                        x + 11f, y + 9f
                    )
                    weaveB.addPath(flake)
                }
            } else {
                val tile = polygon(
                    x.toFloat(), y + 2f,
                    x + 3f, y - 1f,
                    x + 6f, y + 2f,
                    x + 3f, y + 5f
                )
                // The plain weave alternates diamonds between the light and dark layers in a
                // checkerboard.
                if ((row + column) % 2 == 0) weaveA.addPath(tile) else weaveB.addPath(tile)
            }
        }
    }

    val saved = size
    with(drawContext) {
        canvas.save()
        try {
            transform.clipPath(path, ClipOp.Intersect)
            drawPath(weaveA, Color.White.copy(alpha = if (forged) .16f else .13f))
            drawPath(weaveB, Color.Black.copy(alpha = .27f))
        } finally {
            canvas.restore()
            size = saved
        }
    }
}

private fun DrawScope.drawMarker(top: Path, config: SteeringWheelConfig) {
    val leftMarker = config.shape == WheelShape.OpenTop
    // With OpenTop the top is open between x 110 and 210, so the marker goes on the left arc at x
    // 107 instead of the centre.
    val markerX = if (leftMarker) 107f else 160f
    val saved = size
    with(drawContext) {
        canvas.save()
        try {
            transform.clipPath(top, ClipOp.Intersect)
            // The marker is a 7x41 bar from y 5, clipped so that only the part over the top band
            // shows.
            drawRect(
                materialColor(config.marker.color.rgb),
                Offset(markerX - 3.5f, 5f),
                Size(7f, 41f)
            )
            if (config.rimEnds.tachoStripe) {
                val stripeX = if (leftMarker) 82f else 170f
                repeat(5) { index ->
                    val color = materialColor(
                        if (index < 3) SteeringWheelColor.gold.rgb else SteeringWheelColor.red.rgb
                    )
                    // The five 2.6x5 blocks sit 4.4 units apart, three gold then two red. On the
                    // left arc each block is 2.4 units higher to follow the rising curve; on the
                    // closed top they stay almost level.
                    val yPosition = if (leftMarker) {
                        40f - index * 2.4f
                    } else {
                        20f + index * .55f
                    }
                    drawRect(color, Offset(stripeX + index * 4.4f, yPosition), Size(2.6f, 5f))
                }
            }
        } finally {
            canvas.restore()
            size = saved
        }
    }
}

private fun DrawScope.drawThread(path: Path, thread: SteeringWheelConfig.Thread) {
    val colors = if (thread.mode == ThreadMode.Tricolor) {
        listOf(
            SteeringWheelColor.red,
            SteeringWheelColor.cream,
            SteeringWheelColor.navy
        )
    } else {
        listOf(thread.color)
    }
    repeat(15) { index ->
        val start = index.toFloat() / 15f
        // Each of the 15 dashes fills 55% of its slot; e.g. index 0 covers 0 to 0.0367 of the
        // length. Tricolor cycles red, cream and navy by index % 3.
        val end = (index + .55f) / 15f
        drawPath(
            segment(path, start, end),
            materialColor(colors[index % colors.size].rgb),
            style = rimStroke(1.55f)
        )
    }
}

private fun paddleShape(model: Int, rect: Rect): Path {
    // The values are x,y pairs given as fractions of rect: six points for models 1 and 2, nine for
    // model 3, and eight for any other value. For example, model 1's first point in the wheel's
    // paddle rect is at x = 37 + .49 * 48 = 60.52.
    val coordinates = when (model) {
        1 -> floatArrayOf(
            .49f, .08f, .83f, .11f, 1f, .36f,
            .92f, .74f, .55f, .92f, .38f, .56f
        )
        2 -> floatArrayOf(
            .24f, 0f, .79f, .08f, .98f, .41f,
            .83f, .90f, .38f, 1f, .46f, .52f
        )
        3 -> floatArrayOf(
            .17f, .06f, .81f, .16f, .95f, .42f,
            .94f, .90f, .16f, .99f, .36f, .73f,
            .28f, .52f, .06f, .45f, .29f, .30f
        )
        else -> floatArrayOf(
            .09f, .20f, .76f, .02f, .98f, .22f,
            .97f, .75f, .57f, .98f, .42f, .69f,
            .53f, .45f, .12f, .38f
        )
    }
    return Path().apply {
        moveTo(
            rect.left + coordinates[0] * rect.width,
            rect.top + coordinates[1] * rect.height
        )
        var index = 2
        while (index < coordinates.size) {
            lineTo(
                rect.left + coordinates[index] * rect.width,
                rect.top + coordinates[index + 1] * rect.height
            )
            index += 2
        }
        close()
    }
}

/**
 * Takes flat x,y pairs and closes the outline back to the first point.
 */
private fun polygon(vararg points: Float): Path = Path().apply {
    moveTo(points[0], points[1])
    var index = 2
    while (index < points.size) {
        lineTo(points[index], points[index + 1])
        index += 2
    }
    close()
}

// Reflects the path across the vertical centre line of the design space (x = 160).
private fun mirror(path: Path): Path {
    // Scaling by -1 about x = 160 maps x to 320 - x, e.g. 72 becomes 248, and writes the result
    // into a new path.
    val matrix = Matrix().apply { setScale(-1f, 1f, 160f, 0f) }
    return Path().apply {
        path.asAndroidPath().transform(matrix, asAndroidPath())
    }
}

/**
 * getFillPath gives the outline of the stroke with round caps and joins, so a line becomes an area
 * that can be filled, shaded or clipped to.
 */
private fun stroked(path: Path, width: Float): Path {
    val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    return Path().also { result ->
        paint.getFillPath(path.asAndroidPath(), result.asAndroidPath())
    }
}

/**
 * Start and end are fractions of the total length, which PathMeasure takes from the path's first
 * contour.
 */
private fun segment(path: Path, start: Float, end: Float): Path {
    val measure = PathMeasure(path.asAndroidPath(), false)
    return Path().also { result ->
        measure.getSegment(
            measure.length * start,
            measure.length * end,
            result.asAndroidPath(),
            true
        )
    }
}

/**
 * The gradient runs corner to corner across the path's bounds, so the shading fits each shape
 * whatever its size.
 */
private fun DrawScope.shade(path: Path, colors: List<Color>) {
    val bounds = path.getBounds()
    drawPath(
        path,
        Brush.linearGradient(
            colors = colors,
            start = bounds.topLeft,
            end = bounds.bottomRight
        )
    )
}

/**
 * Round caps and joins let the open rim pieces blend where their ends overlap.
 */
private fun rimStroke(width: Float): Stroke = Stroke(
    width = width,
    cap = StrokeCap.Round,
    join = StrokeJoin.Round
)

/**
 * Sets all three channels to value, with the default alpha.
 */
private fun gray(value: Float): Color = Color(red = value, green = value, blue = value)

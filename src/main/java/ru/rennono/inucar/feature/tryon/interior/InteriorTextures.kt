/*
 * Draws procedural previews of car-interior materials and stitching on Compose canvases.
 * InteriorTextureSwatch picks the base colour and hands it to drawInteriorMaterial, which paints a
 * gradient and then a pattern for the material. When a stitch is given, the swatch builds an inset
 * rounded panel and passes it to drawInteriorStitch. Every pattern size is a multiple of a unit
 * equal to one dp in pixels, so textures keep the same physical scale at any screen density.
 * InteriorStitchPreview reuses the same seam and dash helpers on a plain surface, with no material
 * texture.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing

/** Перевод непрозрачного цвета RRGGBB в Color. */
fun materialColor(rgb: Int): Color = Color(
    red = ((rgb shr 16) and 0xFF) / 255f,
    green = ((rgb shr 8) and 0xFF) / 255f,
    blue = (rgb and 0xFF) / 255f,
)

/** Цвет нити для превью: заданный цвет либо осветлённый цвет поверхности. */
fun InteriorThread.previewColor(surface: Color): Color = rgb?.let(::materialColor) ?: lerp(surface, Color.White, 0.25f)

/**
 * Material swatch drawn procedurally from the material, with an optional
 * stitched panel on top.
 */
@Composable
fun InteriorTextureSwatch(
    material: InteriorMaterial,
    modifier: Modifier = Modifier,
    color: Color? = null,
    stitch: InteriorStitch? = null,
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(InUCarRadius.small)),
    ) {
        // An explicit color overrides the material's own RGB value.
        val base = color ?: materialColor(material.rgb)
        val unit = 1.dp.toPx()
        drawInteriorMaterial(material, base, size, unit)
        val inset = InUCarSpacing.xs.toPx()
        // If the smaller side is not larger than twice the inset, the panel would have zero or
        // negative size, so stitching is skipped.
        if (stitch != null && size.minDimension > inset * 2f) {
            val panel = Path().apply {
                addRoundRect(
                    RoundRect(
                        left = inset,
                        top = inset,
                        right = size.width - inset,
                        bottom = size.height - inset,
                        radiusX = InUCarSpacing.s.toPx(),
                        radiusY = InUCarSpacing.s.toPx(),
                    ),
                )
            }
            // If the stitch has no RGB value, previewColor lightens the base colour by 25% toward
            // white.
            drawInteriorStitch(
                panel = panel,
                thread = stitch.color.previewColor(base),
                diamond = stitch.diamond,
                unit = unit,
            )
        }
    }
}

/** Base gradient plus a procedural texture for the given material. */
fun DrawScope.drawInteriorMaterial(
    material: InteriorMaterial,
    base: Color,
    bounds: Size,
    unit: Float,
) {
    val width = bounds.width
    val height = bounds.height
    // The colour stops are evenly spaced, so the first half of the axis is plain base colour. The
    // axis ends at twice the height, so the bottom-right corner reaches t = (w²+2h²)/(w²+4h²) < 1
    // and never turns fully black.
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(
                base,
                base,
                Color.Black,
            ),
            start = Offset.Zero,
            end = Offset(width, height * 2f),
        ),
        size = bounds,
    )

    // Only whole units are counted, so a partial unit at the right or bottom edge gets no pattern.
    val columns = (width / unit).toInt()
    val rows = (height / unit).toInt()
    val highlight = Color.White
    val shadow = Color.Black
    val grain = Path()
    when (material) {
        InteriorMaterial.SmoothLeather,
        InteriorMaterial.Alcantara,
        -> {
            // Strand positions come from multiplying by coprime numbers modulo primes, which
            // scatters them without randomness and keeps the texture stable across redraws. For
            // example, i = 11 gives x = width·(517 % 491)/491 = width·26/491.
            val strands = 480
            val length = (if (material == InteriorMaterial.Alcantara) 1.8f else 3.2f) * unit
            for (i in 0 until strands) {
                val x = width * ((i * 47) % 491) / 491f
                val y = height * ((i * 83) % 487) / 487f
                grain.moveTo(x, y)
                grain.quadraticTo(x + length / 2f, y - unit * 0.9f, x + length, y + unit * 0.6f)
            }
            drawPath(grain, highlight.copy(alpha = 0.20f), style = Stroke(width = unit * 0.65f))
        }
        InteriorMaterial.PerforatedLeather -> {
            val hole = 2.4f * unit
            // Holes sit on a six-unit grid. Even rows start at column 2 and odd rows at column 5,
            // which staggers the holes. The last row's y stays at least four units above the
            // bottom, so a 2.4-unit hole fits.
            for (row in 0 until rows / 6) {
                val y = (row * 6 + 2) * unit
                val offset = (if (row % 2 == 0) 2 else 5)
                for (col in offset until columns step 6) {
                    grain.addOval(
                        Rect(
                            offset = Offset(col * unit, y),
                            size = Size(hole, hole),
                        ),
                    )
                }
            }
            drawPath(grain, shadow.copy(alpha = 0.72f))
        }
        InteriorMaterial.Carbon,
        InteriorMaterial.Fabric,
        -> {
            // Cells are 7 units for Carbon and 3 for Fabric. Each cell holds one bar, and the bars
            // alternate direction in a checkerboard.
            val cell = if (material == InteriorMaterial.Carbon) 7 else 3
            for (row in 0 until rows step cell) {
                for (col in 0 until columns step cell) {
                    // Row and col are multiples of cell, so this equals the cell row index plus
                    // the cell column index. For cell 3, row 0 and col 3 give 1, which is odd, so
                    // that bar is vertical.
                    val horizontal = ((row + col) / cell) % 2 == 0
                    grain.addRect(
                        Rect(
                            offset = Offset(col * unit, row * unit),
                            size = if (horizontal) {
                                // Integer division sets the bar thickness: 6×3 units for Carbon
                                // and 2×1 for Fabric, which leaves a one-unit gap.
                                Size((cell - 1) * unit, (cell / 2) * unit)
                            } else {
                                Size((cell / 2) * unit, (cell - 1) * unit)
                            },
                        ),
                    )
                }
            }
            drawPath(
                grain,
                highlight.copy(alpha = if (material == InteriorMaterial.Carbon) 0.20f else 0.28f),
            )
        }
        InteriorMaterial.BrushedAluminum -> {
            // A line is drawn on every second unit row. Each line starts 0–22 units in and ends
            // half that far from the right edge. For example, row 3 gives 51 % 23 = 5, so the line
            // runs from 5 units to width minus 2.5 units.
            for (row in 1 until rows step 2) {
                val y = row * unit
                val jitter = ((row * 17) % 23) * unit
                grain.moveTo(jitter, y)
                grain.lineTo(width - jitter / 2f, y)
            }
            drawPath(grain, highlight.copy(alpha = 0.36f), style = Stroke(width = unit * 0.55f))
        }
        InteriorMaterial.BlackGloss -> {
            // The highlight uses the same diagonal axis as the base gradient. It rises to 48%
            // alpha and then drops sharply at 0.49, which gives a hard reflection edge.
            drawRect(
                brush = Brush.linearGradient(
                    0.25f to Color.Transparent,
                    0.48f to highlight.copy(alpha = 0.48f),
                    0.49f to highlight.copy(alpha = 0.16f),
                    0.70f to Color.Transparent,
                    start = Offset.Zero,
                    end = Offset(width, height * 2f),
                ),
                size = bounds,
            )
        }
        InteriorMaterial.MatteWalnut,
        InteriorMaterial.DarkAsh,
        -> {
            // Grain lines are spaced three units apart. Drift ranges from −6 to +6 units, and the
            // two control points take opposite signs to make an S-curve. For example, ring 1 gives
            // 7 − 6 = 1 unit.
            val rings = rows / 3
            for (ring in 0 until rings) {
                val center = ring * 3 * unit
                val drift = ((ring * 7) % 13 - 6) * unit
                grain.moveTo(0f, center)
                grain.cubicTo(width * 0.36f, center + drift, width * 0.68f, center - drift, width, center + unit * 3f)
            }
            drawPath(grain, shadow.copy(alpha = 0.50f), style = Stroke(width = unit * 1.35f))
        }
    }
}

/**
 * Dashed top stitching along the panel outline, optionally with diamond
 * seams clipped to the panel.
 */
fun DrawScope.drawInteriorStitch(
    panel: Path,
    thread: Color,
    diamond: Boolean,
    unit: Float = 1f,
) {
    // The thread is 1.25 units wide, with 3-unit dashes and 2.5-unit gaps.
    val stroke = interiorStitchStroke(unit, width = 1.25f, dash = 3f, gap = 2.5f)
    drawPath(panel, color = thread, style = stroke)
    if (diamond) {
        // Clipping keeps the diagonal seams inside the panel so they don't run past its outline.
        clipPath(panel) {
            drawPath(
                path = interiorDiamondSeams(panel.getBounds(), spacing = 13f * unit),
                color = thread,
                style = interiorStitchStroke(unit, width = 1.25f, dash = 3f, gap = 2.5f),
            )
        }
    }
}

private fun interiorStitchStroke(
    unit: Float,
    width: Float,
    dash: Float,
    gap: Float,
) = Stroke(
    width = width * unit,
    pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash * unit, gap * unit)),
)

private fun interiorDiamondSeams(
    bounds: Rect,
    spacing: Float,
): Path = Path().apply {
    // Lines rise and fall by the full height over a horizontal run equal to the height, which
    // makes them 45°. Starting one height left of the bounds lets descending lines cover the left
    // corner. Spacing must be positive for the loop to end.
    var x = bounds.left - (bounds.bottom - bounds.top)
    while (x <= bounds.right) {
        moveTo(x, bounds.top)
        lineTo(x + bounds.bottom - bounds.top, bounds.bottom)
        // A descending and an ascending line from each step cross their neighbours, which forms
        // the diamond grid.
        moveTo(x, bounds.bottom)
        lineTo(x + bounds.bottom - bounds.top, bounds.top)
        x += spacing
    }
}

/** Stitch preview on a plain surface: two parallel seams or a diamond grid. */
@Composable
fun InteriorStitchPreview(
    surface: Color,
    thread: Color,
    diamond: Boolean,
) {
    val shape = RoundedCornerShape(InUCarRadius.small)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(InUCarLayout.primaryTarget)
            .clip(shape)
            .background(surface)
            .border(1.dp, InUCarPalette.border, shape),
    ) {
        // Here the variable holds the seam path itself. It is either a 24 dp diamond grid over the
        // whole canvas or two horizontal seams at 42% and 58% of the height, inset 16 dp on each
        // side.
        val panel = if (diamond) {
            interiorDiamondSeams(Rect(Offset.Zero, size), spacing = 24.dp.toPx())
        } else {
            Path().apply {
                listOf(size.height * 0.42f, size.height * 0.58f).forEach { y ->
                    moveTo(16.dp.toPx(), y)
                    lineTo(size.width - 16.dp.toPx(), y)
                }
            }
        }
        // The unit is 1 dp, giving 4 dp dashes, 3 dp gaps and a 1.3 dp width, a little coarser
        // than the swatch stitching.
        drawPath(
            panel,
            color = thread,
            style = interiorStitchStroke(1.dp.toPx(), width = 1.3f, dash = 4f, gap = 3f),
        )
    }
}

/*
 * Draws placeholder blocks shown while content loads. The base skeleton paints a rounded,
 * raised-colour box with a border. It can also sweep a faint white band across the box on an
 * endless loop. The card and media variants are built from base skeletons. Each skeleton takes an
 * index that delays when its band starts, so neighbouring placeholders shine out of step.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.max

@Composable
fun InUCarSkeleton(
    modifier: Modifier = Modifier,
    radius: Dp = InUCarRadius.small,
    index: Int = 0,
    animates: Boolean = true,
) {
    val shape = RoundedCornerShape(radius)
    // The shine transition only runs when the skeleton is animated.
    val shimmer = if (animates) {
        val transition = rememberInfiniteTransition(label = "InUCar skeleton")
        // The start delay is the index modulo 4 times 192 ms, so the delays cycle through 0, 192,
        // 384 and 576 ms. Negative indices count as 0. For example, index 5 gets 192 ms.
        // FastForward starts the band that far into its 1.6 s run instead of waiting.
        val shine = transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1_600, easing = LinearEasing),
                initialStartOffset = StartOffset(
                    offsetMillis = index.coerceAtLeast(0) % 4 * 192,
                    offsetType = StartOffsetType.FastForward,
                ),
            ),
            label = "InUCar skeleton shine",
        )
        Modifier.drawWithCache {
            // The band is 45% of the box width, but never narrower than 60dp. For example, a
            // 300px-wide box gets a 135px band unless 60dp is wider.
            val sweep = max(size.width * 0.45f, 60.dp.toPx())
            // The gradient is built once per size and always spans 0 to sweep. The draw step moves
            // it into place by translating the canvas.
            val gradient = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = 0.06f),
                    Color.Transparent,
                ),
                startX = 0f,
                endX = sweep,
            )
            onDrawBehind {
                // At a value of 1 the band sits wholly past the far edge, so nothing is drawn.
                if (shine.value >= 1f) return@onDrawBehind

                // The phase moves from -sweep, just before the left edge, to the full width, just
                // past the right edge. With width 300 and sweep 135, a value of 0.5 gives 0.5 ×
                // 435 − 135 = 82.5.
                var phase = shine.value * (size.width + sweep) - sweep
                if (layoutDirection != LayoutDirection.Ltr) {
                    // This mirrors the position so the band travels right to left in right-to-left
                    // layouts. At a value of 0 it gives 300 − 135 + 135 = 300, just off the right
                    // edge.
                    phase = size.width - sweep - phase
                }

                // The canvas is shifted instead of the brush so the cached gradient can be reused
                // unchanged every frame.
                drawContext.transform.translate(phase, 0f)
                try {
                    drawRect(
                        brush = gradient,
                        topLeft = Offset.Zero,
                        size = Size(sweep, size.height),
                    )
                } finally {
                    // Undoing the shift in finally keeps later drawing, such as the border, from
                    // being offset, even if drawRect throws.
                    drawContext.transform.translate(-phase, 0f)
                }
            }
        }
    } else {
        Modifier
    }

    // Clipping comes first so both the background and the band stay inside the rounded shape. The
    // border comes last so it is drawn on top of the band.
    Box(
        modifier = modifier
            .clip(shape)
            .background(InUCarPalette.raised)
            .then(shimmer)
            .border(1.dp, InUCarPalette.separator, shape),
    )
}

@Composable
fun InUCarCardSkeleton(
    modifier: Modifier = Modifier,
    index: Int = 0,
    animates: Boolean = true,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        InUCarSkeleton(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f),
            radius = InUCarRadius.control,
            index = index,
            animates = animates,
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            InUCarSkeleton(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(11.dp),
                radius = InUCarSpacing.xs,
                index = index,
                animates = animates,
            )
            // Index + 1 starts this shorter line one delay step after the image and title blocks.
            InUCarSkeleton(
                modifier = Modifier
                    .width(96.dp)
                    .height(9.dp),
                radius = InUCarSpacing.xs,
                index = index + 1,
                animates = animates,
            )
        }
    }
}

@Composable
fun InUCarMediaSkeleton(
    modifier: Modifier = Modifier,
    caption: String? = null,
    animates: Boolean = true,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // matchParentSize makes the skeleton fill whatever size the outer modifier gives the Box,
        // without affecting that size itself. The optional caption is drawn centred on top of it.
        InUCarSkeleton(
            modifier = Modifier.matchParentSize(),
            radius = InUCarRadius.card,
            index = 0,
            animates = animates,
        )
        caption?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = InUCarSpacing.l, vertical = InUCarSpacing.s),
                color = InUCarPalette.secondaryText,
                style = InUCarType.label,
                textAlign = TextAlign.Center,
            )
        }
    }
}

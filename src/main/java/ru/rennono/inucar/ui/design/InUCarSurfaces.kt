/*
 * Paints the app's warm background, the graphite card and panel surfaces, and the sidebar's tiles,
 * selection highlight and focus and hover borders. Gradients are built inside drawWithCache
 * blocks, so they are recomputed only when the drawn size changes rather than on every frame. The
 * light source sits at the top-left corner and moves to the top-right in right-to-left layouts.
 * Card and sidebar panel both go through one private graphite surface that differs only in corner
 * radius and padding. Increased-contrast mode replaces translucent gradient borders with stronger
 * or solid colors.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun InUCarWarmCanvas(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Text and icons inside the canvas default to primaryText through LocalContentColor.
    CompositionLocalProvider(LocalContentColor provides InUCarPalette.primaryText) {
        Box(
            modifier = modifier
                .drawWithCache {
                    // In left-to-right layouts the main glow is centred at x = 0; otherwise at x =
                    // width, so a 1000px-wide canvas lights from (1000, 0).
                    val lightOnLeft = layoutDirection == LayoutDirection.Ltr
                    val topEdge = if (lightOnLeft) 0f else size.width
                    val primaryLight = warmLight(
                        InUCarPalette.gold,
                        .13f,
                        .04f,
                        Offset(topEdge, 0f),
                        720.dp.toPx(),
                    )
                    // The bronze glow goes to the diagonally opposite bottom corner: width -
                    // topEdge is width in left-to-right layouts and 0 otherwise.
                    val secondaryLight = Brush.radialGradient(
                        listOf(InUCarPalette.bronze.copy(alpha = .08f), Color.Transparent),
                        Offset(size.width - topEdge, size.height),
                        560.dp.toPx(),
                    )
                    // Order matters: the opaque canvas fill first, then both translucent glows
                    // over it; the Box draws its content after this.
                    onDrawBehind {
                        drawRect(InUCarPalette.canvas)
                        drawRect(primaryLight)
                        drawRect(secondaryLight)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
fun InUCarCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Card spacing: card corner radius with the larger l padding.
    InUCarGraphiteSurface(
        modifier = modifier,
        cornerRadius = InUCarRadius.card,
        contentPadding = InUCarSpacing.l,
        content = content,
    )
}

@Composable
fun InUCarSidebarPanel(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Sidebar panel: large radius with the tighter m padding; the caller must pass a modifier, as
    // there is no default.
    InUCarGraphiteSurface(
        modifier = modifier,
        cornerRadius = InUCarRadius.large,
        contentPadding = InUCarSpacing.m,
        content = content,
    )
}

/**
 * Surface supplies the rounded shape, the elevated fill and a 6dp shadow. tonalElevation is 0 so
 * the fill is not tinted. The inner Column draws the relief glow, then the content, then a
 * 1px-wide gradient edge on top.
 */
@Composable
private fun InUCarGraphiteSurface(
    modifier: Modifier,
    cornerRadius: Dp,
    contentPadding: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read during composition and captured by the draw block below.
    val increasedContrast = LocalInUCarIncreasedContrast.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        color = InUCarPalette.elevated,
        contentColor = InUCarPalette.primaryText,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
    ) {
        // drawWithCache comes before padding, so the relief and border cover the full surface
        // while only the content is inset.
        Column(
            modifier = Modifier
                .drawWithCache {
                    val ltr = layoutDirection == LayoutDirection.Ltr
                    val edge = if (ltr) 0f else size.width
                    // The same corner glow as the canvas, but fainter and with a 360dp radius so
                    // it fits a panel.
                    val coolRelief = warmLight(InUCarPalette.gold, .10f, .025f, Offset(edge, 0f), 360.dp.toPx())
                    // With contrast raised, both stops are the same colour, so the gradient draws
                    // as one solid border.
                    val border = if (increasedContrast) {
                        val highContrastBorder = InUCarPalette.entryBorder(true)
                        listOf(highContrastBorder, highContrastBorder)
                    } else listOf(
                        InUCarPalette.entryBorder(false),
                        InUCarPalette.champagne.copy(alpha = .10f),
                        InUCarPalette.bronze.copy(alpha = .22f),
                    )
                    // The border runs diagonally from the lit top corner to the opposite bottom
                    // corner, mirroring with layout direction.
                    val edgeBrush = Brush.linearGradient(
                        border,
                        Offset(edge, 0f),
                        Offset(if (ltr) size.width else 0f, size.height),
                    )
                    val strokeWidth = 1.dp.toPx()
                    // The stroke is centered on the outline, so inset by half its width to keep it inside the bounds.
                    val inset = strokeWidth / 2f
                    // The radius shrinks by the inset so the curved stroke follows the inset
                    // rectangle; at density 2 a 12dp radius gives 24px - 1px = 23px.
                    val radius = cornerRadius.toPx() - inset
                    // The relief is drawn under the content and the border over it, so children
                    // never cover the edge.
                    onDrawWithContent {
                        drawRect(coolRelief)
                        drawContent()
                        // The rectangle shrinks by one full stroke width, half on each side, and
                        // is clamped at zero so an empty layout never gets a negative size.
                        drawRoundRect(
                            brush = edgeBrush,
                            topLeft = Offset(inset, inset),
                            size = Size((size.width - strokeWidth).coerceAtLeast(0f), (size.height - strokeWidth).coerceAtLeast(0f)),
                            cornerRadius = CornerRadius(radius),
                            style = Stroke(strokeWidth),
                        )
                    }
                }
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
fun InUCarSidebarMarker(tone: InUCarSidebarTone) {
    // A filled dot with a diameter of xs in the tone's colour.
    Box(
        modifier = Modifier
            .size(InUCarSpacing.xs)
            .background(tone.color, CircleShape),
    )
}

private val sidebarRowShape = RoundedCornerShape(InUCarRadius.control)
private val sidebarTileShape = RoundedCornerShape(InUCarRadius.small)
/**
 * The tile edge is xxl plus s.
 */
private val sidebarTileSize = InUCarSpacing.xxl + InUCarSpacing.s
val sidebarFocusColor: Color = InUCarPalette.goldLight
/**
 * These three translucent layers are stacked in this order by InUCarSidebarSelection.
 */
val sidebarSelectionBase: Color = InUCarPalette.primaryText.copy(alpha = .06f)
val sidebarSelectionTint: Color = InUCarPalette.gold.copy(alpha = .14f)
val sidebarSelectionHighlight: Color = InUCarPalette.primaryText.copy(alpha = .08f)

@Composable
fun InUCarSidebarIconTile(
    tone: InUCarSidebarTone,
    selected: Boolean,
    content: @Composable () -> Unit,
) {
    val increasedContrast = LocalInUCarIncreasedContrast.current

    val color = tone.color
    // Scales every tone alpha below: an unselected tile's gradient starts at .30 * .75 = .225 and
    // its border drops to .38 * .75 = .285.
    val tint = if (selected) 1f else .75f
    // Layers in draw order: a faint neutral base, a diagonal tone wash, a sheen fading out by the
    // vertical midpoint, then the border. A solid tone border is used in increased contrast.
    Box(
        modifier = Modifier
            .size(sidebarTileSize)
            .background(InUCarPalette.primaryText.copy(alpha = .04f), sidebarTileShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        color.copy(alpha = .30f * tint),
                        color.copy(alpha = .08f * tint),
                    ),
                ),
                sidebarTileShape,
            )
            .background(
                Brush.verticalGradient(
                    0f to InUCarPalette.primaryText.copy(alpha = .12f * tint),
                    .5f to Color.Transparent,
                ),
                sidebarTileShape,
            )
            .border(
                1.dp,
                if (increasedContrast) color else color.copy(alpha = .38f * tint),
                sidebarTileShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Icons placed in the tile take the tone's colour.
        CompositionLocalProvider(LocalContentColor provides color) {
            content()
        }
    }
}

@Composable
fun InUCarSidebarSelection(modifier: Modifier) {
    val increasedContrast = LocalInUCarIncreasedContrast.current
    // The caller's modifier sets size and placement; the box has no content, only the stacked
    // fills and the gradient border.
    Box(
        modifier = modifier
            .background(sidebarSelectionBase, sidebarRowShape)
            .background(sidebarSelectionTint, sidebarRowShape)
            .background(
                Brush.verticalGradient(
                    0f to sidebarSelectionHighlight,
                    .5f to Color.Transparent,
                ),
                sidebarRowShape,
            )
            .border(
                1.dp,
                if (increasedContrast) {
                    // Increased contrast replaces the faded three-stop border with fully opaque
                    // gold tones.
                    Brush.linearGradient(listOf(InUCarPalette.goldLight, InUCarPalette.gold))
                } else Brush.linearGradient(
                    listOf(
                        InUCarPalette.gold.copy(alpha = .55f),
                        InUCarPalette.champagne.copy(alpha = .14f),
                        InUCarPalette.bronze.copy(alpha = .35f),
                    ),
                ),
                sidebarRowShape,
            ),
    )
}

@Composable
fun Modifier.inUCarSidebarRowSurface(
    selected: Boolean,
    focused: Boolean,
    hovered: Boolean,
): Modifier {
    val increasedContrast = LocalInUCarIncreasedContrast.current
    val reduceMotion = rememberInUCarReduceMotion()
    // Hovering grows the row by 1.5%; with reduced motion the target stays 1f.
    val hoverScale by animateFloatAsState(
        targetValue = if (hovered && !reduceMotion) 1.015f else 1f,
        animationSpec = InUCarMotion.ease(),
        label = "Sidebar pointer hover",
    )
    return graphicsLayer {
        // Forcing 1f here also discards a scale still animating when reduced motion switches on.
        scaleX = if (reduceMotion) 1f else hoverScale
        // scaleY copies scaleX so the row scales uniformly.
        scaleY = scaleX
    }.clip(sidebarRowShape).then(
        if (focused) {
            Modifier.border(2.dp, sidebarFocusColor, sidebarRowShape)
        } else if (hovered) {
            Modifier.border(1.dp, InUCarPalette.entryBorder(increasedContrast), sidebarRowShape)
        } else if (increasedContrast && !selected) Modifier.border(
            1.dp,
            InUCarPalette.controlBorder(true),
            sidebarRowShape,
        ) else Modifier,
    )
}

@Composable
fun Modifier.inUCarSidebarButtonFocus(onFocus: (Boolean) -> Unit = {}): Modifier {
    // Remembered per call site; each focus event writes it, which recomposes and adds or removes
    // the ring.
    val focused = remember { mutableStateOf(false) }
    return onFocusChanged {
        focused.value = it.isFocused
        // The callback receives the new focus state each time focus changes.
        onFocus(focused.value)
    }.then(
        if (focused.value) {
            Modifier.border(2.dp, sidebarFocusColor, sidebarRowShape)
        } else Modifier,
    ).padding(InUCarSpacing.xs)
}

/**
 * Three stops: edge alpha at the centre, middle alpha halfway out, and transparent at the radius;
 * the canvas, for example, fades gold from .13 to .04 to 0 across 720dp.
 */
private fun warmLight(
    color: Color,
    edge: Float,
    middle: Float,
    center: Offset,
    radius: Float,
) = Brush.radialGradient(
    colors = listOf(color.copy(alpha = edge), color.copy(alpha = middle), color.copy(alpha = 0f)),
    center = center,
    radius = radius,
)

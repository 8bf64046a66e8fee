/*
 * Draws a clickable row with an optional icon and a centred label, taking colours, radii, spacing
 * and motion from the InUCar design tokens. One MutableInteractionSource feeds both the clickable
 * and the pressed state, so the fill, the primary sheen and the shrink all follow the same press.
 * The style picks the corner radius, content colour, fill and minimum height. The content colour
 * is then passed to the ripple and, through LocalContentColor, to the icon and label. Every style
 * except Text stretches to the full width.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The caller's modifier starts the chain, so any size or padding it sets applies outside the
 * scale, clip and fill.
 */
@Composable
fun InUCarButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: InUCarButtonStyle = InUCarButtonStyle.Primary,
    enabled: Boolean = true,
    animatePress: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    ) {
    // Remembered so the same source survives recomposition; the clickable emits presses into it
    // and the pressed state below reads them back.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Press visuals require enabled, so a disabled button never shows a pressed fill or scale.
    val pressedState = enabled && pressed
    val reduceMotion = rememberInUCarReduceMotion()
    val textStyle = style == InUCarButtonStyle.Text
    val primaryEnabled = enabled && style == InUCarButtonStyle.Primary
    val shape = RoundedCornerShape(if (textStyle) InUCarRadius.small else InUCarRadius.control)
    // Branch order matters: the disabled check comes first, so a disabled Danger button gets
    // disabledText rather than the danger colour. Secondary falls through to the else branch.
    val contentColor = when {
        !enabled -> InUCarPalette.disabledText
        primaryEnabled -> InUCarPalette.onAccent
        textStyle -> InUCarPalette.gold
        style == InUCarButtonStyle.Danger -> InUCarPalette.danger
        else -> InUCarPalette.primaryText
    }
    val fillModifier = when (style) {
        InUCarButtonStyle.Primary -> {
            // Only Primary changes its fill when disabled, to a flat raised colour. The other
            // styles keep their unpressed fill, and only their content colour changes.
            if (!enabled) Modifier.background(InUCarPalette.raised)
            else if (pressedState) Modifier.background(
                Brush.verticalGradient(listOf(InUCarPalette.goldPressedLight, InUCarPalette.goldDeep))
            )
            else Modifier.background(Brush.verticalGradient(listOf(InUCarPalette.goldLight, InUCarPalette.goldShade)))
        }
        InUCarButtonStyle.Secondary -> {
            // Passing the shape to border makes the 1dp stroke follow the rounded corners. The
            // increased-contrast setting selects the border colour.
            Modifier
                .background(if (pressedState) InUCarPalette.pressed else InUCarPalette.elevated)
                .border(1.dp, InUCarPalette.controlBorder(LocalInUCarIncreasedContrast.current), shape)
        }
        // Danger is Secondary's surface with a border in the danger colour.
        InUCarButtonStyle.Danger -> {
            Modifier
                .background(if (pressedState) InUCarPalette.pressed else InUCarPalette.elevated)
                .border(1.dp, InUCarPalette.danger.copy(alpha = if (LocalInUCarIncreasedContrast.current) 0.80f else 0.45f), shape)
        }
        InUCarButtonStyle.Text -> {
            // A pressed Text button gets a faint 6% white tint instead of its usual transparent
            // background.
            Modifier.background(if (pressedState) Color.White.copy(alpha = 0.06f) else Color.Transparent)
        }
    }
    // Top sheen plus a fading edge highlight on an enabled primary button
    val surfaceLight = if (primaryEnabled) {
        Modifier
            .background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = if (pressedState) 0.24f else 0.16f),
                    0.5f to Color.White.copy(alpha = 0f),
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.45f),
                        Color.White.copy(alpha = 0f),
                    )
                ),
                shape = shape,
            )
    } else Modifier
    // Shrinks to 98% only when all four conditions hold. For example, a pressed Secondary button
    // 300dp wide draws at 294dp.
    val targetScale = if (animatePress && !reduceMotion && pressedState && !textStyle) 0.98f else 1f
    // InUCarMotion.press receives the pressed flag, so pressing and releasing can use different
    // animation specs.
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = InUCarMotion.press(pressedState),
        label = "InUCar button press",
    )
    // The clip comes before the fills, so the backgrounds and ripple stay inside the rounded
    // shape. sizeIn and padding come after clickable, so the padded, minimum-size area is both
    // filled and clickable.
    val foreground = modifier
        .then(if (textStyle) Modifier else Modifier.fillMaxWidth())
        .graphicsLayer {
            // With reduced motion, the layer is pinned to 1f immediately instead of waiting for
            // the animation to settle.
            scaleX = if (reduceMotion) 1f else scale
            // Copying X keeps the scaling uniform.
            scaleY = scaleX
        }
        .clip(shape)
        .then(fillModifier)
        .then(surfaceLight)
        .clickable(
            interactionSource = interaction,
            indication = ripple(color = contentColor),
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .sizeIn(
            minWidth = InUCarLayout.minimumTarget,
            minHeight = if (textStyle) InUCarLayout.minimumTarget else InUCarLayout.primaryTarget,
        )
        .padding(horizontal = if (textStyle) InUCarSpacing.s else InUCarSpacing.l, vertical = InUCarSpacing.s)
    Row(
        modifier = foreground,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and Text can take the content colour from LocalContentColor without receiving
        // it directly.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            icon?.invoke()
            // The Text style uses semibold support type, and all other styles use heading type.
            Text(
                text = text,
                style = if (textStyle) InUCarType.support.copy(fontWeight = FontWeight.SemiBold) else InUCarType.heading,
                textAlign = TextAlign.Center,
            )
        }
    }
}

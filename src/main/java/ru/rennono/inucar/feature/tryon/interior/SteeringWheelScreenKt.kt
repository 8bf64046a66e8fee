/*
 * Draws a steering-wheel preview with a slow, endlessly reversing tilt, and builds an expandable
 * card that summarizes and edits one wheel part of a SteeringWheelConfig. WheelPreview hands the
 * config and the chosen angle to SteeringWheelArt and wraps it in a layer rotated about the
 * vertical axis. WheelPartCard keeps no config of its own: each chooser callback builds a new
 * config with copy and passes it to onChange, so the caller owns the state. The caller also drives
 * expansion through expanded and onToggle.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarTextStyle

@Composable
private fun WheelPreview(
    compact: Boolean,
    config: SteeringWheelConfig,
    angle: WheelAngle,
    textOverlay: Boolean,
) {
    val infinite = rememberInfiniteTransition(label = "wheel-parallax")
    // The value sweeps from -4 to 4 over 9000 ms and then back again, because the repeat mode is
    // Reverse, so the tilt never jumps at the end of a cycle.
    val parallax by infinite.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            tween(9_000, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "wheel-parallax-angle",
    )
    BoxWithConstraints {
        // Wide layouts place the extra row inside the preview box, narrow ones below it.
        val twoColumns = !compact && maxWidth >= InUCarLayout.entryMinimumWidth
        // The extra row is only a 12 dp spacer. Exactly one of the two call sites below runs for a
        // given width, which decides whether that gap sits inside the preview box or under it.
        val controls: @Composable () -> Unit = {
            Spacer(Modifier.height(12.dp))
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.widthIn(max = 420.dp).fillMaxWidth(), Alignment.Center) {
                // The second argument is true only for WheelAngle.Back. Any other angle draws the
                // non-back view.
                SteeringWheelArt(
                    config,
                    angle == WheelAngle.Back,
                    textOverlay,
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // In graphicsLayer, rotationY is in degrees, so the wheel swings at
                            // most 4 degrees either way around its vertical axis.
                            rotationY = parallax
                            // cameraDistance is in pixels. Multiplying by density keeps the
                            // perspective of the tilt about the same on screens of different
                            // density.
                            cameraDistance = 32f * density
                        }
                )
                if (twoColumns) controls()
            }
            if (!twoColumns) controls()
        }
    }
}

/**
 * Shows a bordered card whose header gives the part name and a one-line summary of its current
 * choice. Tapping or pressing Enter or Space calls onToggle, and while expanded the card shows the
 * chooser for that part.
 */
@Composable
private fun WheelPartCard(
    part: WheelPart,
    config: SteeringWheelConfig,
    expanded: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    onChange: (SteeringWheelConfig) -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val inputMode = LocalInputModeManager.current
    val focus = remember { FocusRequester() }
    val stateDescription = stringResource(
        if (expanded) R.string.volna3_interior_expanded else R.string.volna3_interior_collapsed
    )
    // For Rim, the summary pairs the material label with carbonTint, which serves as the rim's
    // colour. For Thread in Tricolor mode, it shows the mode label instead of a colour name.
    val summary = when (part) {
        WheelPart.Rim -> "${stringResource(config.rimEnds.material.label)} · ${wheelColorName(context, config.rimEnds.carbonTint)}"
        WheelPart.Grip -> "${stringResource(config.grip.material.label)} · ${wheelColorName(context, config.grip.color)}"
        WheelPart.Marker -> wheelColorName(context, config.marker.color)
        WheelPart.Thread -> if (config.thread.mode == ThreadMode.Tricolor) stringResource(config.thread.mode.label) else wheelColorName(context, config.thread.color)
    }
    // A gold border marks the expanded card; collapsed cards use the normal border colour.
    InUCarCard(
        Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                if (expanded) InUCarPalette.gold else InUCarPalette.border,
                RoundedCornerShape(InUCarRadius.card)
            )
    ) {
        val label = stringResource(part.labelRes)
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, interactionSource = null, indication = null) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggle()
                }
                .semantics {
                    // The whole header is announced as one button carrying both the part name and
                    // its summary. The expanded or collapsed text is reported separately as its
                    // state.
                    contentDescription = "$label: $summary"
                    this.stateDescription = stateDescription
                    role = Role.Button
                }
                .onPreviewKeyEvent { event ->
                    if (enabled && event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.Spacebar)) {
                        inputMode.requestInputModeChange(InputMode.Keyboard)
                        onToggle()
                        // Focus is requested again after toggling so keyboard users stay on this
                        // card. runCatching keeps a failing focus request from throwing out of the
                        // key handler.
                        runCatching { focus.requestFocus() }
                        true
                    } else false
                }
                .focusRequester(focus)
                .focusable()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = InUCarPalette.text, style = InUCarTextStyle.LabelMedium)
                Text(
                    summary, color = InUCarPalette.textSecondary,
                    style = InUCarTextStyle.MonoCaption, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics {
                        contentDescription = "$label: $summary"
                        // A polite live region lets screen readers announce the new summary after
                        // a choice changes, without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    })
                Text(if (expanded) "×" else "›", color = InUCarPalette.gold, style = InUCarTextStyle.TitleMedium)
            }
            // Rim and Grip share one material chooser and differ only in which sub-config they
            // read and write. For example, picking a colour on Rim sets rimEnds.carbonTint, while
            // on Grip it sets grip.color.
            if (expanded) when {
                part == WheelPart.Marker -> WheelMarkerChooser(config.marker) { onChange(config.copy(marker = it)) }
                // Thread mode and thread colour are written independently, so changing one keeps
                // the other. onDone is passed through so the chooser can end editing.
                part == WheelPart.Thread -> WheelThreadChooser(
                    config.thread,
                    { onChange(config.copy(thread = config.thread.copy(mode = it))) },
                    { onChange(config.copy(thread = config.thread.copy(color = it))) },
                    onDone
                )
                else -> WheelMaterialChooser(
                    label = stringResource(R.string.volna3_material),
                    chosen = if (part == WheelPart.Rim) config.rimEnds.material else config.grip.material,
                    colorChoice = if (part == WheelPart.Rim) config.rimEnds.carbonTint else config.grip.color,
                    onMaterial = if (part == WheelPart.Rim) {
                        { onChange(config.copy(rimEnds = config.rimEnds.copy(material = it))) }
                    } else {
                        { onChange(config.copy(grip = config.grip.copy(material = it))) }
                    },
                    onColor = if (part == WheelPart.Rim) {
                        { onChange(config.copy(rimEnds = config.rimEnds.copy(carbonTint = it))) }
                    } else {
                        { onChange(config.copy(grip = config.grip.copy(color = it))) }
                    },
                    modifier = Modifier.padding(end = 24.dp),
                    onClose = onDone
                )
            }
        }
    }
}

/*
 * Holds the interactive pieces of the steering-wheel step: helpers that write caller-owned
 * MutableState for the current step, the selected part and a keyboard-focus flag, a numbered chip
 * for each step, and a canvas preview of the configured wheel. selectStep is the single path that
 * changes step, and advance reuses it after a confirm haptic. selectStep clears the part and sets
 * the focus flag before storing the new step, and notifies last. The preview draws the rim, three
 * spokes, the hub and an optional light, then rotates the whole drawing to an animated angle.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarMotion
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

// Switching to another step clears the selected part; focus follows the new
// step only while the user navigates by keyboard.
private fun selectStep(
    inputModeManager: InputModeManager,
    onStepChanged: () -> Unit,
    stepState: MutableState<WheelStep>,
    focusStepState: MutableState<Boolean>,
    partState: MutableState<WheelPart?>,
    step: WheelStep,
) {
    // Reselecting the current step does nothing: focus, part and the onStepChanged callback are
    // all left untouched.
    if (stepState.value != step) {
        // With touch or any other non-keyboard input this stores false, so the new step's chip
        // does not take focus.
        focusStepState.value = inputModeManager.inputMode == InputMode.Keyboard
        partState.value = null
        stepState.value = step
        // The callback runs after the step is stored, so it sees the new step with no part
        // selected.
        onStepChanged()
    }
}

/**
 * The label and test tag both use the 1-based position, so the first enum entry reads "1 …" and is
 * tagged wheel-step-1.
 */
@Composable
private fun wheelStepChip(
    step: WheelStep,
    selected: WheelStep,
    enabled: Boolean,
    focusRequester: FocusRequester,
    onSelect: (WheelStep) -> Unit,
    modifier: Modifier,
) {
    // Only the selected chip carries the focus requester.
    val cell = if (selected == step) modifier.focusRequester(focusRequester) else modifier
    InteriorChip(
        label = "${step.ordinal + 1} ${stringResource(step.label)}",
        selected = selected == step,
        onClick = { onSelect(step) },
        modifier = cell.testTag("wheel-step-${step.ordinal + 1}"),
        enabled = enabled,
    )
}

/**
 * Only the shape changes; copy carries every other config field over, and storing the result is up
 * to onConfigChange.
 */
private fun selectShape(onConfigChange: (SteeringWheelConfig) -> Unit, config: SteeringWheelConfig, shape: WheelShape) {
    onConfigChange(config.copy(shape = shape))
}

// Tapping the selected part again deselects it.
private fun togglePart(partState: MutableState<WheelPart?>, part: WheelPart) {
    // Choosing a different part replaces the previous one, so at most one part is ever selected.
    partState.value = if (partState.value == part) null else part
}

// Moves on to the next step, or finishes when there is none.
private fun advance(
    haptics: HapticFeedback,
    next: WheelStep?,
    onDone: () -> Unit,
    inputModeManager: InputModeManager,
    onStepChanged: () -> Unit,
    stepState: MutableState<WheelStep>,
    focusStepState: MutableState<Boolean>,
    partState: MutableState<WheelPart?>,
) {
    // The confirm haptic fires on every advance, including the last one that calls onDone.
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    if (next != null) {
        // Going through selectStep means moving on also clears the part and may move keyboard
        // focus.
        selectStep(inputModeManager, onStepChanged, stepState, focusStepState, partState, next)
    } else {
        onDone()
    }
}

@Composable
private fun WheelPreview(config: SteeringWheelConfig, angle: WheelAngle, lit: Boolean) {
    val description = stringResource(R.string.volna3_interior_wheel_preview)

    // Announced as the shape label, a comma, then the angle label, and rebuilt whenever either
    // changes.
    val stateDescription = "${stringResource(config.shape.label)}, ${stringResource(angle.label)}"
    // Rotation eases toward the new angle instead of snapping, while the spoken state switches to
    // the new angle label at once.
    val animatedAngle = animateFloatAsState(
        targetValue = angle.degrees,
        animationSpec = InUCarMotion.ease(),
        label = "steering wheel angle",
    )
    // With very large text, keep the wheel from taking over the screen.
    val enormous = LocalDensity.current.fontScale >= 1.35f
    val shape = RoundedCornerShape(InUCarRadius.control)

    // The border colour follows the increased-contrast setting.
    val increasedContrast = LocalInUCarIncreasedContrast.current
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(InUCarPalette.stage)
            .border(1.dp, InUCarPalette.entryBorder(increasedContrast), shape)
            .testTag("wheel-preview")
            .clearAndSetSemantics {
                // clearAndSetSemantics drops any semantics from inside the box, so assistive tech
                // hears only this description and the shape/angle state.
                contentDescription = description
                this.stateDescription = stateDescription
            }
            .padding(vertical = InUCarSpacing.xs),
    ) {
        // The wheel is at most 180dp and shrinks to the smaller of the available width and height;
        // a 150dp-wide box gives 150dp.
        val side = min(min(maxWidth, maxHeight), 180.dp)
        // heightIn comes before size, so with enormous text size(side) is clamped to 80–140dp
        // high: for side 180dp the canvas is 180 wide by 140 high. Rotation comes last and turns
        // the whole drawing, light included, about the canvas centre.
        Canvas(
            Modifier
                .align(Alignment.Center)
                .then(if (enormous) Modifier.heightIn(min = 80.dp, max = 140.dp) else Modifier)
                .size(side)
                .rotate(animatedAngle.value),
        ) {
            // Taking the shorter side keeps the wheel circular on a non-square canvas; in the
            // 180×140 case the radius is 70.
            val radius = size.minDimension / 2f
            val centre = Offset(size.width / 2f, size.height / 2f)
            val rim = config.rimAccent
            val spoke = config.spokeAccent

            // The rim band. Accent only when the step coloured it; otherwise
            // neutral structure.
            drawCircle(
                color = rim ?: InUCarPalette.textMuted,
                radius = radius,
                center = centre,
                style = Stroke(width = radius * config.shape.thickness, cap = StrokeCap.Round),
            )
            // Inner boundary, so the band reads as a ring.
            drawCircle(
                color = (rim ?: InUCarPalette.textMuted).copy(alpha = 0.55f),
                radius = radius * (1f - config.shape.thickness),
                center = centre,
                style = Stroke(width = 1.5.dp.toPx()),
            )
            // Three spokes, accented only when the spokes were coloured.
            val hubR = radius * config.shape.hubRatio
            val spokeColour = spoke ?: InUCarPalette.textMuted
            // Spokes are as wide as the rim band, radius * thickness.
            val band = radius * config.shape.thickness
            // Each spoke is trimmed so it meets the inner ring rather than
            // spearing through the hub.
            val outerEdge = radius * (1f - config.shape.thickness / 2f)
            // The inner end is the hub radius or the ring's inner boundary, whichever is larger;
            // with radius 90, thickness 0.2 and hubRatio 0.25, outerEdge is 81 and innerEdge is
            // max(22.5, 72) = 72.
            val innerEdge = hubR.coerceAtLeast(radius * (1f - config.shape.thickness))
            // This is the bottom of the wheel, since canvas y grows downward.
            val top = centre.y + radius
            // The vertical spoke runs from the band's middle at the top to centre.y + radius *
            // thickness / 2; with the numbers above, from 81 above the centre to 9 below it.
            drawLine(
                spokeColour, Offset(centre.x, centre.y - outerEdge), Offset(centre.x, top - outerEdge),
                strokeWidth = band, cap = StrokeCap.Round,
            )
            // Starts on the band's middle 30° below horizontal (0.866 and 0.5 are cos and sin of
            // 30°) and ends, with innerEdge 72, at 39.6 left of and 32.4 below the centre.
            drawLine(
                spokeColour, Offset(centre.x - outerEdge * 0.866f, centre.y + outerEdge * 0.5f),
                Offset(centre.x - innerEdge * 0.55f, centre.y + innerEdge * 0.45f),
                strokeWidth = band, cap = StrokeCap.Round,
            )
            // Mirror of the left spoke across the vertical axis.
            drawLine(
                spokeColour, Offset(centre.x + outerEdge * 0.866f, centre.y + outerEdge * 0.5f),
                Offset(centre.x + innerEdge * 0.55f, centre.y + innerEdge * 0.45f),
                strokeWidth = band, cap = StrokeCap.Round,
            )
            // The hub cap.
            drawCircle(InUCarPalette.stage, hubR, centre)

            // Indicator light, drawn only while lit.
            if (lit) {
                // The light sits outerEdge left of centre and one band width above the bottom:
                // with the numbers above, 81 left of and 72 below the centre, radius 3.15.
                drawCircle(
                    color = InUCarPalette.warmAccent,
                    radius = radius * 0.035f,
                    center = Offset(centre.x - outerEdge, top - band),
                )
            }
        }
    }
}

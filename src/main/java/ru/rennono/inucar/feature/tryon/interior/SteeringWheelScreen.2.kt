/*
 * Steers the user through the steering wheel steps and reports config edits to the caller, which
 * owns SteeringWheelConfig. Option edits go up through onChange, while the step, the expanded
 * part, the view angle and the light state stay local to this editor. Both a tab click and the
 * bottom button change the step, clear the expanded part and call onStepChange. In keyboard input
 * mode they also set focusPending, so the LaunchedEffect keyed on step moves focus to the new tab.
 * When the current step has no next step, the button calls onFinish instead of advancing.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarTheme

// Editor for the steering wheel: step tabs, preview, view angle, light toggle,
// the options of the current step and the bottom action button.
@Composable
fun SteeringWheelEditor(
    config: SteeringWheelConfig,
    enabled: Boolean,
    onChange: (SteeringWheelConfig) -> Unit,
    onStepChange: () -> Unit,
    onFinish: () -> Unit,
) {
    // Transient UI state; rememberSaveable keeps it across rotation.
    var step by rememberSaveable { mutableStateOf(WheelStep.Rim) }
    // Holds the WheelPart whose card is expanded in the Rim step, or null when none is. It is
    // reset on every step change, so returning to Rim shows all cards collapsed.
    var selectedPart by rememberSaveable { mutableStateOf<WheelPart?>(null) }
    // The view angle and the light state only change the preview and are never passed to onChange,
    // so they never enter the config.
    var wheelAngle by rememberSaveable { mutableStateOf(WheelAngle.Front) }
    var lightOn by rememberSaveable { mutableStateOf(false) }
    val hapticFeedback = LocalHapticFeedback.current
    val inputModeManager = LocalInputModeManager.current
    // After a step change, focus moves to the active step's tab once it is laid out.
    val firstControlFocus = remember { FocusRequester() }
    // Plain remember, not rememberSaveable, so a pending focus request is dropped on rotation. It
    // is set in the same click that changes step, so the effect relaunched for the new step sees
    // it as true.
    var focusPending by remember { mutableStateOf(false) }
    // Keyed on step, so it runs on first composition too, but then focusPending is false and
    // nothing happens.
    LaunchedEffect(step) {
        if (focusPending) {
            withFrameNanos {} // the new step's controls must be laid out first
            firstControlFocus.requestFocus()
            focusPending = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("wheel-root"),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        // Lists every step in rows of three, so a tab jumps straight to any step, not only the
        // next one.
        InteriorGrid(
            items = WheelStep.entries,
            columns = 3,
        ) { target, cellModifier ->
            InteriorFactoryOption(
                selected = step == target,
                onClick = {
                    step = target
                    selectedPart = null
                    onStepChange()
                    focusPending = inputModeManager.inputMode == InputMode.Keyboard
                },
                modifier = cellModifier
                    .then(
                        if (step == target) {
                            // Only the selected tab carries the requester, so after the frame wait
                            // it points at the tab of the new step.
                            Modifier.focusRequester(firstControlFocus)
                        } else {
                            Modifier
                        },
                    )
                    .testTag(target.testTag),
                enabled = enabled,
            ) {
                Icon(
                    painter = painterResource(target.iconRes),
                    contentDescription = null,
                    tint = InUCarTheme.colors.textPrimary,
                    modifier = Modifier.size(InUCarSpacing.iconM),
                )
                Text(
                    text = stringResource(target.labelRes),
                    style = InUCarTheme.type.labelSmall,
                    color = InUCarTheme.colors.textPrimary,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The preview and the angle options sit above the option list in every step.
        WheelPreview(config = config, angle = wheelAngle, lightOn = lightOn)

        WheelOptions(
            options = WheelAngle.entries,
            selected = wheelAngle,
            labelOf = { it.label },
            testTag = "wheel-view",
            onSelect = { wheelAngle = it },
            enabled = enabled,
        )

        InteriorToggle(
            label = stringResource(R.string.volna3_interior_light),
            checked = lightOn,
            onCheckedChange = { lightOn = it },
            enabled = enabled,
            modifier = Modifier.testTag("wheel-light"),
        )

        // Only the current step's controls are composed, and each edit inside them goes through
        // onChange.
        when (step) {
            WheelStep.Rim -> {
                InteriorHeading(stringResource(R.string.volna3_interior_rim_shape))
                WheelOptions(
                    options = WheelShape.entries,
                    selected = config.shape,
                    labelOf = { it.label },
                    testTag = "wheel-shape",
                    onSelect = { onChange(config.copy(shape = it)) },
                    enabled = enabled,
                )
                // At most one card is open at a time. Opening card B while A is open sets
                // selectedPart to B, which collapses A, and toggling B again sets it back to null.
                WheelPart.entries.forEach { part ->
                    WheelPartCard(
                        part = part,
                        config = config,
                        expanded = selectedPart == part,
                        enabled = enabled,
                        onToggle = {
                            selectedPart = if (selectedPart == part) null else part
                        },
                        onChange = onChange,
                        onCollapse = { selectedPart = null },
                    )
                }
            }
            WheelStep.Paddles -> {
                WheelPaddles(
                    config = config,
                    enabled = enabled,
                    onChange = onChange,
                )
            }
            WheelStep.Center -> {
                WheelCenterOptions(
                    config = config,
                    enabled = enabled,
                    onChange = onChange,
                )
            }
        }

        // A null next marks the last step, which switches the button's label and test tag to the
        // done variants.
        val next = step.next
        InUCarButton(
            text = stringResource(
                if (next == null) R.string.volna3_interior_done else R.string.volna3_interior_next,
            ),
            onClick = {
                onStepChange()
                if (next != null) {
                    // The order mirrors the tab click: set the step, collapse the card, then
                    // request focus on the next frame.
                    step = next
                    selectedPart = null
                    // Haptic feedback fires only when the button advances a step, not on tab
                    // clicks or on finishing.
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    focusPending = inputModeManager.inputMode == InputMode.Keyboard
                } else {
                    // onStepChange has already run, so the caller receives it before onFinish even
                    // on the last step.
                    onFinish()
                }
            },
            style = InUCarButtonStyle.Secondary,
            enabled = enabled,
            modifier = Modifier.testTag(
                if (next == null) "wheel-done" else "wheel-next",
            ),
        )
    }
}

/*
 * Lets the user configure a steering wheel in steps, with a live preview, and reports every edit
 * to the caller. SteeringWheelScreen puts SteeringWheelEditor on a scrolling page that returns to
 * the top whenever the step changes. The caller owns SteeringWheelConfig and passes it in. Each
 * control builds a new config by copying only the field it changes and passes it to onChange, so
 * the caller must feed the result back for the edit to show. The editor keeps only its own UI
 * state: the current step, the open part card, the view angle, the light toggle and pending
 * keyboard focus. The final step's button calls onFinish instead of advancing.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import ru.rennono.inucar.ui.design.InUCarType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.material3.RadioButton

/**
 * Full-screen host for the editor. System back and the text button both call the same onBack, and
 * the editor is always shown enabled.
 */
@Composable
fun SteeringWheelScreen(
    config: SteeringWheelConfig,
    onChange: (SteeringWheelConfig) -> Unit,
    onFinish: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One scroll state drives the page's verticalScroll and is also the target of scrollToTop
    // below, so both act on the same scroll position.
    val scrollState = rememberScrollState()
    // scrollTo is a suspend call, so the scroll-to-top lambda needs a scope tied to this
    // composition to launch it from a click callback.
    val coroutineScope = rememberCoroutineScope()
    // Routes the system back gesture to onBack, so it acts like the on-screen back button.
    BackHandler(onBack = onBack)
    InUCarWarmCanvas(modifier = modifier.fillMaxSize()) {
        // Modifier order matters here: widthIn caps the column before fillMaxSize, align centres
        // the capped column in the canvas, and padding comes after verticalScroll so the inset
        // scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .verticalScroll(scrollState)
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row holding the back button and the wheel heading side by side.
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InUCarButton(
                    text = stringResource(R.string.tryon_back),
                    onClick = onBack,
                    style = InUCarButtonStyle.Text,
                )
                InteriorHeading(stringResource(R.string.volna3_interior_wheel))
            }
            // Lets the editor bring the page back to its top
            val scrollToTop = remember(coroutineScope, scrollState) {
                { coroutineScope.launch { scrollState.scrollTo(0) } }
            }
            // The editor calls onStepChange both when a step tab is tapped and when the bottom
            // button is pressed, so each of those returns the page to offset 0.
            SteeringWheelEditor(
                config = config,
                onChange = onChange,
                onFinish = onFinish,
                enabled = true,
                onStepChange = { scrollToTop() },
            )
        }
    }
}

/**
 * Draws the wheel art with a slow, endless sway around the vertical axis. The angle only matters
 * as a flag for whether the back view is shown.
 */
@Composable
private fun WheelPreview(
    compact: Boolean,
    config: SteeringWheelConfig,
    angle: WheelAngle,
    textOverlay: Boolean,
) {
    // The transition restarts with the composition and never stops while the preview is on screen.
    val infinite = rememberInfiniteTransition(label = "wheel-parallax")
    // Sways from -4 to 4 and back. Each leg takes 9 seconds with Reverse mode, so a full swing
    // back and forth lasts 18 seconds.
    val parallax by infinite.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            tween(9_000, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "wheel-parallax-angle",
    )
    // BoxWithConstraints supplies maxWidth, which decides where the controls slot goes.
    BoxWithConstraints {
        // Wide layouts place the extra row inside the preview box, narrow ones below it.
        val twoColumns = !compact && maxWidth >= InUCarLayout.entryMinimumWidth
        // The controls slot currently contributes only a 12dp gap. It is kept as a lambda so the
        // same content can be placed inside or below the preview box.
        val controls: @Composable () -> Unit = {
            Spacer(Modifier.height(12.dp))
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Caps the preview at 420dp so the art does not grow without limit on wide screens.
            Box(Modifier.widthIn(max = 420.dp).fillMaxWidth(), Alignment.Center) {
                SteeringWheelArt(
                    config,
                    angle == WheelAngle.Back,
                    textOverlay,
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // rotationY is in degrees, so the sway stays within ±4 degrees.
                            rotationY = parallax
                            // cameraDistance is in pixels, so it is scaled by the layer's density
                            // to keep the perspective the same on every screen. At density 2.0
                            // this is 64 pixels.
                            cameraDistance = 32f * density
                        }
                )
                // Exactly one of this line and the one below runs for a given twoColumns value, so
                // the slot appears once.
                if (twoColumns) controls()
            }
            if (!twoColumns) controls()
        }
    }
}

/**
 * One collapsible card for a wheel part. The header shows the part name and a one-line summary of
 * its current settings. A tap or Enter/Space toggles the card. When expanded, it shows the part's
 * settings plus Reset and Done actions.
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
    // The requester is remembered per card and attached below. It is used to put focus back on the
    // card after a keyboard toggle.
    val focus = remember { FocusRequester() }
    // Screen readers get expanded or collapsed as the state, separate from the label and summary.
    val stateDescription = stringResource(
        if (expanded) R.string.volna3_interior_expanded else R.string.volna3_interior_collapsed
    )
    // Builds the summary from the config. Rim shows its material and carbon tint, Grip its
    // material and colour, and Marker just its colour. Thread shows the mode label in Tricolor
    // mode and the thread colour otherwise.
    val summary = when (part) {
        WheelPart.Rim -> "${stringResource(config.rimEnds.material.label)} · ${context.wheelColorName(config.rimEnds.carbonTint)}"
        WheelPart.Grip -> "${stringResource(config.grip.material.label)} · ${context.wheelColorName(config.grip.color)}"
        WheelPart.Marker -> context.wheelColorName(config.marker.color)
        WheelPart.Thread -> if (config.thread.mode == ThreadMode.Tricolor) stringResource(config.thread.mode.label) else context.wheelColorName(config.thread.color)
    }
    // The border turns gold while the card is expanded, marking the single open card.
    InUCarCard(
        Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                if (expanded) InUCarPalette.gold else InUCarPalette.border,
                RoundedCornerShape(InUCarRadius.card)
            )
    ) {
        val label = stringResource(part.label)
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, interactionSource = null, indication = null) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggle()
                }
                .semantics {
                    contentDescription = "$label: $summary"
                    this.stateDescription = stateDescription
                    role = Role.Button
                }
                .onPreviewKeyEvent { event ->
                    if (enabled && event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.Spacebar)) {
                        inputMode.requestInputMode(InputMode.Keyboard)
                        onToggle()
                        // Any exception from requestFocus is swallowed so that a failed focus
                        // request never undoes the toggle that already happened.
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
                Text(label, Modifier.weight(1f), color = InUCarPalette.primaryText, style = InUCarType.label)
                // The summary is cut to one line with an ellipsis. Its polite live region makes
                // screen readers announce a changed summary after an edit without interrupting.
                Text(
                    summary, color = InUCarPalette.secondaryText,
                    style = InUCarType.dataSmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics {
                        contentDescription = "$label: $summary"
                        liveRegion = LiveRegionMode.Polite
                    })
                // The glyph shows × when the card is open and › when it is closed.
                Text(if (expanded) "×" else "›", color = InUCarPalette.gold, style = InUCarType.heading)
            }
            // The expanded card shows the part's settings with its reset and done actions.
            if (expanded) {
                // The settings and actions exist only while the card is expanded, so their test
                // tags appear just for the open part.
                WheelPartSettings(part, config, enabled, onChange)
                // Reset replaces the whole config with config.reset(part) through the same
                // onChange path as any other edit.
                WheelPartActions(enabled, onReset = { onChange(config.reset(part)) }, onDone = onDone)
            }
        }
    }
}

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
    // Null means every part card is collapsed. Because one value is stored, at most one card is
    // open at a time.
    var selectedPart by rememberSaveable { mutableStateOf<WheelPart?>(null) }
    // The view angle and the light flag only affect the preview and are never written into the
    // config.
    var wheelAngle by rememberSaveable { mutableStateOf(WheelAngle.Front) }
    var lightOn by rememberSaveable { mutableStateOf(false) }
    val hapticFeedback = LocalHapticFeedback.current
    val inputModeManager = LocalInputModeManager.current
    // After a step change, focus moves to the active step's tab once it is laid out.
    val firstControlFocus = remember { FocusRequester() }
    // Uses plain remember, not rememberSaveable, so a pending focus request is dropped on rotation
    // rather than replayed.
    var focusPending by remember { mutableStateOf(false) }
    // Keyed on step, so this runs after each step change. Both step and focusPending are set in
    // the same click handler, so focusPending already holds its new value when the effect starts.
    LaunchedEffect(step) {
        if (focusPending) {
            withFrameNanos {} // the new step's controls must be laid out first
            // The requester is attached only to the active step's tab, so focus lands on the tab
            // of the step just entered.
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
        // Step tabs in a three-column grid. Choosing a tab closes any open part card and asks the
        // host to scroll to the top.
        InteriorGrid(
            options = WheelStep.entries,
            columns = 3,
        ) { target, cellModifier ->
            InteriorSelectionCard(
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
                            // Only the selected tab carries the requester, so it always refers to
                            // a single node.
                            Modifier.focusRequester(firstControlFocus)
                        } else {
                            Modifier
                        },
                    )
                    .testTag("wheel-step-${target.ordinal + 1}"),
                enabled = enabled,
            ) {
                // Tab caption, centred inside its cell.
                Text(
                    text = stringResource(target.label),
                    style = InUCarType.stamp,
                    color = InUCarPalette.primaryText,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The preview and the angle options sit above the option list in every step.
        WheelPreview(compact = false, config = config, angle = wheelAngle, textOverlay = lightOn)

        // Angle chips. With prefix "wheel-view", the Front entry is tagged "wheel-view-front".
        WheelOptions(
            values = WheelAngle.entries,
            selection = wheelAngle,
            label = { it.label },
            prefix = "wheel-view",
            onChange = { wheelAngle = it },
            enabled = enabled,
        )

        // The light toggle feeds the preview's textOverlay flag.
        InteriorToggle(
            title = stringResource(R.string.volna3_interior_light),
            value = lightOn,
            onChange = { lightOn = it },
            enabled = enabled,
            modifier = Modifier.testTag("wheel-light"),
        )

        // Only the current step's section is composed. State inside the other sections, such as
        // which paddle model is shown, comes from the config, so nothing is lost when switching
        // steps.
        when (step) {
            // The Rim step holds the rim shape chips followed by one card per wheel part.
            WheelStep.Rim -> {
                InteriorHeading(stringResource(R.string.volna3_interior_rim_shape))
                WheelOptions(
                    values = WheelShape.entries,
                    selection = config.shape,
                    label = { it.label },
                    prefix = "wheel-shape",
                    onChange = { onChange(config.copy(shape = it)) },
                    enabled = enabled,
                )
                // Tapping the open card closes it, while tapping another card switches to that
                // one. Done always closes the card.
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
                        onDone = { selectedPart = null },
                    )
                }
            }
            // The Paddles step edits only config.paddles.
            WheelStep.Paddles -> {
                WheelPaddles(
                    config = config,
                    enabled = enabled,
                    onChange = onChange,
                )
            }
            // The Center step edits only config.center.
            WheelStep.Center -> {
                WheelCenterOptions(
                    config = config,
                    enabled = enabled,
                    onChange = onChange,
                )
            }
        }

        // A null next marks the last step. The button then reads Done, is tagged wheel-done, and
        // calls onFinish instead of advancing.
        val next = step.next
        // onStepChange runs before either branch, so the page also scrolls to the top when Done is
        // pressed.
        InUCarButton(
            text = stringResource(
                if (next == null) R.string.volna3_interior_done else R.string.volna3_interior_next,
            ),
            onClick = {
                onStepChange()
                if (next != null) {
                    // Advancing closes any open part card, as a tab change does.
                    step = next
                    selectedPart = null
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Focus moves to the new tab only when the user is navigating by keyboard.
                    // Touch users keep their current focus.
                    focusPending = inputModeManager.inputMode == InputMode.Keyboard
                } else {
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

/**
 * Reset and Done buttons for an open part card. Each plays its own haptic before calling back.
 */
@Composable
private fun WheelPartActions(enabled: Boolean, onReset: () -> Unit, onDone: () -> Unit) {
    val feedback = LocalHapticFeedback.current
    // The lambda takes a modifier so the same pair of buttons can be laid out in a column or a
    // row. The test tag is added only to Done.
    val buttons: @Composable (Modifier) -> Unit = { modifier ->
        InUCarButton(
            text = stringResource(R.string.volna3_interior_reset),
            onClick = {
                feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onReset()
            },
            modifier = modifier,
            style = InUCarButtonStyle.Text,
            enabled = enabled,
        )
        InUCarButton(
            text = stringResource(R.string.volna3_interior_done),
            onClick = {
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                onDone()
            },
            modifier = modifier.testTag("wheel-part-done"),
            style = InUCarButtonStyle.Secondary,
            enabled = enabled,
        )
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Stack the buttons vertically on narrow screens or with large font scaling
        val accessibility = maxWidth < InUCarLayout.entryMinimumWidth ||
            density.fontScale >= InUCarLayout.verticalFontScale
        if (accessibility) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // In the column each button fills the width.
                buttons(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
                // In the row weight(1f) splits the width equally between the two buttons.
                buttons(Modifier.weight(1f))
            }
        }
    }
}

// Settings block for one wheel part (rim, grip, marker or thread), which draws
// its material and colour options and its toggles.
@Composable
private fun WheelPartSettings(
    part: WheelPart, config: SteeringWheelConfig, enabled: Boolean,
    onChange: (SteeringWheelConfig) -> Unit,
) {
    // Each branch rebuilds only its own nested object through copy and leaves the other parts as
    // they are.
    when (part) {
        WheelPart.Rim -> {
            InteriorHeading(stringResource(R.string.volna3_interior_material))
            // The positional arguments are the values, the selection, the label lookup, the tag
            // prefix and the change callback.
            WheelOptions(
                RimMaterial.entries,
                config.rimEnds.material,
                { it.label },
                "wheel-material",
                {
                    onChange(
                        config.copy(
                            rimEnds = config.rimEnds.copy(
                                material = it,
                            ),
                        ),
                    )
                },
                enabled = enabled,
            )
            // The rim's carbon tint chooses from the upholstery palette, the same list the grip
            // uses.
            WheelPalette(
                R.string.volna3_interior_carbon_tint,
                config.rimEnds.carbonTint,
                SteeringWheelColor.upholstery,
                enabled,
                {
                    onChange(
                        config.copy(
                            rimEnds = config.rimEnds.copy(
                                carbonTint = it,
                            ),
                        ),
                    )
                },
            )
            // The tachometer stripe toggle sets rimEnds.tachoStripe.
            InteriorToggle(
                stringResource(R.string.volna3_interior_tacho),
                config.rimEnds.tachoStripe,
                {
                    onChange(
                        config.copy(
                            rimEnds = config.rimEnds.copy(
                                tachoStripe = it,
                            ),
                        ),
                    )
                },
                enabled = enabled,
            )
        }

        WheelPart.Grip -> {
            InteriorHeading(stringResource(R.string.volna3_interior_material))
            // Grip materials use a single column, set by the positional 1 below, instead of the
            // default three.
            WheelOptions(
                GripMaterial.entries,
                config.grip.material,
                { it.label },
                "wheel-material",
                {
                    onChange(
                        config.copy(
                            grip = config.grip.copy(
                                material = it,
                            ),
                        ),
                    )
                },
                1,
                enabled = enabled,
            )
            WheelPalette(
                R.string.volna3_interior_grip_color,
                config.grip.color,
                SteeringWheelColor.upholstery,
                enabled,
                {
                    onChange(
                        config.copy(
                            grip = config.grip.copy(
                                color = it,
                            ),
                        ),
                    )
                },
            )
            InteriorToggle(
                stringResource(R.string.volna3_interior_inserts),
                config.grip.carbonInserts,
                {
                    onChange(
                        config.copy(
                            grip = config.grip.copy(
                                carbonInserts = it,
                            ),
                        ),
                    )
                },
                enabled = enabled,
            )
        }

        WheelPart.Marker -> {
            // The marker uses the accent palette. The chosen colour goes in as the first parameter
            // of marker.copy.
            WheelPalette(
                R.string.volna3_interior_marker_color,
                config.marker.color,
                SteeringWheelColor.accents,
                enabled,
                { onChange(config.copy(marker = config.marker.copy(it))) },
            )
        }

        // The thread mode chips always show. The colour palette appears only in Single mode.
        WheelPart.Thread -> {
            InteriorHeading(stringResource(R.string.volna3_interior_thread_mode))
            WheelOptions(
                ThreadMode.entries,
                config.thread.mode,
                { it.label },
                "wheel-thread",
                {
                    onChange(
                        config.copy(
                            thread = config.thread.copy(
                                mode = it,
                            ),
                        ),
                    )
                },
                enabled = enabled,
            )
            // In any mode other than Single, the stored thread.color stays in the config but
            // cannot be edited here.
            if (config.thread.mode == ThreadMode.Single) {
                WheelPalette(
                    R.string.volna3_interior_thread_color,
                    config.thread.color,
                    SteeringWheelColor.accents,
                    enabled,
                    {
                        onChange(
                            config.copy(
                                thread = config.thread.copy(
                                    color = it,
                                ),
                            ),
                        )
                    },
                )
            }
        }
    }
}

// Paddles section of the wheel settings: the enable toggle, the paddle model grid and the
// material options.
@Composable
private fun WheelPaddles(
    config: SteeringWheelConfig,
    enabled: Boolean,
    onChange: (SteeringWheelConfig) -> Unit,
) {
    // Every paddle edit copies from this snapshot, so only the one field touched changes.
    val paddles = config.paddles
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            InteriorToggle(
                title = stringResource(R.string.volna3_interior_paddle_toggle),
                value = paddles.enabled,
                onChange = { onChange(config.copy(paddles = paddles.copy(enabled = it))) },
                modifier = Modifier.testTag("wheel-paddles-toggle"),
                enabled = enabled,
            )
            // Turning paddles off hides the model and material pickers. It only flips enabled, so
            // the model and material chosen earlier come back when paddles are turned on again.
            if (paddles.enabled) {
                InteriorHeading(stringResource(R.string.volna3_interior_model))
                // Models are the numbers 1 to 4, laid out in one row of four cells. The model is
                // stored as that number.
                InteriorGrid((1..4).toList(), columns = 4) { model, cell ->
                    val description = stringResource(R.string.volna3_interior_model_number, model)
                    InteriorSelectionCard(
                        selected = paddles.model == model,
                        onClick = { onChange(config.copy(paddles = paddles.copy(model = model))) },
                        modifier = cell.height(64.dp).testTag("wheel-paddle-model-$model").semantics { contentDescription = description },
                        enabled = enabled,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                            SteeringPaddleArt(model = model, selected = paddles.model == model, modifier = Modifier.size(width = 26.dp, height = 34.dp))
                            // The visible digit is removed from the accessibility tree because the
                            // cell's description already names the model.
                            Text(text = model.toString(), style = InUCarType.label, modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() })
                        }
                    }
                }
                InteriorHeading(stringResource(R.string.volna3_interior_material))
                WheelOptions(
                    PaddleMaterial.entries,
                    paddles.material,
                    { it.label },
                    "wheel-material",
                    { onChange(config.copy(paddles = paddles.copy(material = it))) },
                    enabled = enabled,
                )
            }
        }
    }
}

private fun wheelPaddlesSetEnabled(config: SteeringWheelConfig, paddles: SteeringWheelConfig.Paddles, enabled: Boolean, onChange: (SteeringWheelConfig) -> Unit) {
    onChange(config.copy(paddles = paddles.copy(enabled = enabled)))
}

private fun wheelPaddlesSetIndex(config: SteeringWheelConfig, paddles: SteeringWheelConfig.Paddles, index: Int, onChange: (SteeringWheelConfig) -> Unit) {
    onChange(config.copy(paddles = paddles.copy(model = index)))
}

private fun wheelPaddlesSetMaterial(config: SteeringWheelConfig, paddles: SteeringWheelConfig.Paddles, material: PaddleMaterial, onChange: (SteeringWheelConfig) -> Unit) {
    onChange(config.copy(paddles = paddles.copy(material = material)))
}

/** Решение пользователя по центру руля: оставить родной или стилизовать. */
@Composable
private fun WheelCenterOptions(config: SteeringWheelConfig, enabled: Boolean, onChange: (SteeringWheelConfig) -> Unit) {
    // Heading, then one full-width card per WheelCenter value.
    InteriorHeading(stringResource(R.string.volna3_interior_hub_title))
    InteriorGrid(WheelCenter.entries, columns = 1) { choice, cellModifier ->
        val keep = choice == WheelCenter.KeepOriginal
        InteriorSelectionCard(
            selected = config.center == choice,
            onClick = { onChange(config.copy(center = choice)) },
            modifier = cellModifier.testTag(
                if (keep) "wheel-center-keep"
                else "wheel-center-stylize",
            ),
            enabled = enabled,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.Top,
            ) {
                // The radio only mirrors the selection. It takes no clicks and is hidden from
                // accessibility, so taps and announcements go through the surrounding card.
                RadioButton(
                    selected = config.center == choice,
                    onClick = null,
                    modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() },
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                ) {
                    Text(
                        stringResource(
                            if (keep) R.string.volna3_interior_hub_keep
                            else R.string.volna3_interior_hub_stylize,
                        ),
                        style = InUCarType.heading,
                    )
                    InteriorCaption(
                        stringResource(
                            if (keep) R.string.volna3_interior_hub_keep_detail
                            else R.string.volna3_interior_hub_stylize_detail,
                        ),
                    )
                }
            }
        }
    }
    // The hint follows the whole list of choices, not each card.
    InteriorCaption(stringResource(R.string.volna3_interior_hub_hint))
}

/**
 * A generic chip grid for any enum. Each chip calls onChange with its own value, and each tag is
 * the prefix plus the entry name with its first letter in lower case.
 */
@Composable
private fun <T : Enum<T>> WheelOptions(
    values: List<T>,
    selection: T,
    label: (T) -> Int,
    prefix: String,
    onChange: (T) -> Unit,
    columns: Int = 3,
    enabled: Boolean,
) {
    // Test tags use the enum name with its first letter in lower case.
    val enumName: (T) -> String = { it.name.replaceFirstChar { c -> c.lowercaseChar() } }
    // Each chip's click lambda is remembered per onChange and value, so it stays the same object
    // across recompositions until either changes.
    InteriorGrid(options = values, columns = columns) { value, cell ->
        InteriorChip(
            title = stringResource(label(value)),
            selected = selection == value,
            onClick = remember(onChange, value) { { onChange(value) } },
            modifier = cell.testTag("$prefix-${enumName(value)}"),
            enabled = enabled,
        )
    }
}

/**
 * Colour picker. A heading, every preset colour in a single row because there are as many columns
 * as colours, and then a custom colour input.
 */
@Composable
private fun WheelPalette(
    title: Int,
    selected: SteeringWheelColor,
    colors: List<SteeringWheelColor>,
    enabled: Boolean,
    onChange: (SteeringWheelColor) -> Unit,
) {
    val context = LocalContext.current
    InteriorHeading(stringResource(title))
    // Swatch names are capitalized, while the card summaries use the default form of
    // wheelColorName.
    InteriorGrid(options = colors, columns = colors.size) { color, cell ->
        InteriorSwatch(
            title = context.wheelColorName(color, capitalized = true),
            fill = materialColor(color.rgb),
            selected = selected == color,
            onClick = remember(onChange, color) { { onChange(color) } },
            modifier = cell.height(70.dp).testTag("wheel-color-${color.rgb.toString(16).padStart(6, '0')}"),
            enabled = enabled,
        )
    }
    // The custom input starts from the currently selected colour's rgb. It wraps any entered value
    // in a new SteeringWheelColor, so a custom colour reaches onChange like a preset one.
    InteriorCustomColor(
        title = stringResource(R.string.volna3_interior_custom),
        rgb = selected.rgb,
        onChange = remember(onChange) { { rgb: Int -> onChange(SteeringWheelColor(rgb)) } },
        enabled = enabled,
        id = "wheel-color-custom",
    )
}

/*
 * Shows an editable custom colour, held as a 0xRRGGBB int, either as a ribbon swatch (compact) or
 * as a text button with a round swatch, and opens a dialog to edit it. Inside the dialog a local
 * hex string stays in step with the value along two paths: typed text goes through
 * interiorHexDigits and applyHex, while each slider rewrites one byte of rgb and regenerates the
 * hex. Every edit goes out through onChange at once, so the caller owns rgb and the dialog redraws
 * from it. Closing only hides the dialog, and focus returns to the swatch if the dialog was opened
 * from the keyboard.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Custom colour picker: a tappable swatch that opens a dialog with a hex field
// and red, green and blue sliders.
@Composable
fun InteriorCustomColor(
    title: String,
    rgb: Int,
    onChange: (Int) -> Unit,
    enabled: Boolean = true,
    id: String = "interior-color-custom",
    compact: Boolean = false,
    selected: Boolean = false,
    showTitle: Boolean = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale,
) {
    var showPicker by rememberSaveable { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    // Uses plain remember, so the flag is not restored after recreation; it is true only while a
    // dialog opened in keyboard mode is pending close.
    var returnFocusAfterClose by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // Both branches share this handler, which records the input mode at the moment of opening so
    // that touch openings do not pull focus back afterwards.
    val openPicker = {
        haptic.performHapticFeedback(HapticFeedbackType.KeyboardTap)
        returnFocusAfterClose = inputModeManager.inputMode == InputMode.Keyboard
        showPicker = true
    }
    // The test tag and the focus requester attach to whichever control the branch below draws, so
    // the focus request later always targets the visible swatch.
    val pickerModifier = Modifier
        .testTag(id)
        .focusRequester(requester)
    // The compact ribbon fills with a gradient from gold to the current colour rather than with
    // the plain colour.
    if (compact) {
        InteriorRibbonColor(
            title = title,
            fill = Brush.linearGradient(
                listOf(InUCarPalette.gold, materialColor(rgb)),
            ),
            selected = selected,
            enabled = enabled,
            showTitle = showTitle,
            modifier = pickerModifier,
            onSelect = openPicker,
        )
    } else {
        InUCarButton(
            title,
            openPicker,
            modifier = pickerModifier,
            style = InUCarButtonStyle.Text,
            enabled = enabled,
            icon = {
                Box(
                    Modifier
                        .size(InUCarSpacing.xxl)
                        .clip(CircleShape)
                        .background(materialColor(rgb))
                        .border(1.dp, InUCarPalette.highContrastBorder, CircleShape),
                )
            },
        )
    }
    // Give keyboard focus back to the swatch one frame after the dialog closes.
    LaunchedEffect(showPicker, enabled) {
        // Also requires enabled, and clearing the flag after the request keeps later
        // recompositions from pulling focus again.
        if (!showPicker && returnFocusAfterClose && enabled) {
            withFrameNanos {}
            requester.requestFocus()
            returnFocusAfterClose = false
        }
    }

    // showPicker is saveable and is not reset when the control is disabled, so re-enabling brings
    // the dialog back; the hex state below exists only while the dialog is composed, so each fresh
    // opening starts from the current rgb.
    if (!showPicker || !enabled) return
    var hex by rememberSaveable {
        // Pads to six uppercase digits; for example 0x00FF80 gives "ff80", then "00ff80", then
        // "00FF80".
        mutableStateOf(rgb.toString(16).padStart(6, '0').uppercase())
    }

    // The field always shows the filtered text, but the colour is sent only once there are exactly
    // six digits; "1A2B3" just updates the field, while "1A2B3C" calls onChange(0x1A2B3C).
    fun applyHex(digits: String) {
        hex = digits
        if (digits.length == 6) onChange(digits.toInt(16))
    }

    // Dismissing and Done both only close the dialog; there is no revert, because every edit has
    // already been sent.
    AlertDialog(
        onDismissRequest = { showPicker = false },
        confirmButton = {
            val closePicker = {
                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                showPicker = false
            }
            InUCarButton(
                stringResource(R.string.volna3_interior_done),
                closePicker,
                style = InUCarButtonStyle.Text,
            )
        },
        title = {
            Text(
                text = title,
                style = InUCarType.title,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // The preview reads rgb rather than hex, so while the hex text is incomplete it
                // keeps showing the last complete colour.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = InUCarLayout.minimumTarget)
                        .clip(RoundedCornerShape(InUCarRadius.small))
                        .background(materialColor(rgb))
                        .border(
                            1.dp,
                            InUCarPalette.highContrastBorder,
                            RoundedCornerShape(InUCarRadius.small),
                        ),
                )
                OutlinedTextField(
                    value = hex,
                    onValueChange = { applyHex(interiorHexDigits(it)) },
                    label = { Text(stringResource(R.string.volna3_interior_hex)) },
                    prefix = { Text("#") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Index 0, 1 and 2 map to shifts 16, 8 and 0, which are the red, green and blue
                // bytes.
                listOf(
                    R.string.volna3_interior_red,
                    R.string.volna3_interior_green,
                    R.string.volna3_interior_blue,
                ).forEachIndexed { index, labelRes ->
                    val label = stringResource(labelRes)
                    // The visible label is removed from accessibility because the slider carries
                    // the same text as its content description, so it is announced once.
                    Text(
                        label,
                        Modifier.clearAndSetSemantics { hideFromAccessibility() },
                        style = InUCarType.label,
                    )
                    // The value is the channel byte: for rgb 0x1A2B3C and index 1, the shift is 8,
                    // giving 0x2B = 43. On change, the mask clears that byte and the rounded value
                    // is ORed in, so moving green to 200 (0xC8) gives 0x1AC83C. The hex is set
                    // directly here because the slider path bypasses applyHex.
                    Slider(
                        value = (rgb shr (16 - 8 * index) and 0xFF).toFloat(),
                        onValueChange = { value ->
                            val shift = 16 - 8 * index
                            val updated = (rgb and (0xFF shl shift).inv()) or (value.roundToInt() shl shift)
                            hex = updated.toString(16).padStart(6, '0').uppercase()
                            onChange(updated)
                        },
                        valueRange = 0f..255f,
                        modifier = Modifier.semantics {
                            contentDescription = label
                        },
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}

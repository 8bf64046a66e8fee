/*
 * Renders one collapsible steering wheel part as a Compose card whose state is held by the caller,
 * which passes `expanded`, `config` and `enabled` in and receives events through the callbacks.
 * The header row carries the focus requester and merged semantics, and on a click it plays a
 * haptic tick before calling `onClick`. An expanded card also shows the settings and actions,
 * which report every new configuration through `onChange`. The focus action moves focus back to
 * the header only when a keyboard is in use, then calls `onFocused`.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Card for one steering wheel part: the header row toggles the card, and an expanded card
// shows the part's settings and actions.
@Suppress("LongMethod", "LongParameterList")
@Composable
private fun WheelPartCard(
    part: WheelPart,
    expanded: Boolean,
    caption: String,
    config: SteeringWheelConfig,
    enabled: Boolean,
    requester: FocusRequester,
    inputModeManager: InputModeManager,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    onChange: (SteeringWheelConfig) -> Unit,
) {
    val hapticFeedback = LocalHapticFeedback.current
    // `stringResource` is composable and the semantics block is not, so the state text is resolved
    // here and captured by the block below.
    val state = stringResource(if (expanded) R.string.tryon_part_expanded else R.string.tryon_part_collapsed)
    InUCarCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("wheel-part-${part.name.lowercase()}")
                .focusRequester(requester)
                .semantics(mergeDescendants = true) { stateDescription = state }
                .clickable(enabled = enabled, role = Role.Button) {
                    // A disabled `clickable` ignores taps, so the tick and `onClick` both happen
                    // only while `enabled` is true.
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onClick()
                }
                .heightIn(min = InUCarLayout.minimumTarget)
                .padding(vertical = InUCarSpacing.s),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` gives the label column the width left over, which keeps the glyph at
            // the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                Text(text = stringResource(part.label), style = InUCarType.heading)
                // Shows the caller's caption under the heading in the merged header node.
                InteriorCaption(caption)
            }
            // The glyph changes with `expanded` but is hidden from accessibility, because the
            // header's state description already reports this.
            Text(
                text = if (expanded) "\u2303" else "\u2304",
                modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() },
                color = InUCarPalette.gold,
            )
        }
        // The divider, settings and actions are composed only while expanded, so a collapsed card
        // has no such nodes.
        if (expanded) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = InUCarSpacing.m),
                color = InUCarPalette.separator,
            )
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                WheelPartSettings(part, config, enabled, onChange)
                // The arguments are positional: the second lambda resets this part and the third
                // handles focus.
                WheelPartActions(
                    enabled,
                    { onChange(config.reset(part)) },
                    {
                        // The requester is the one attached to the header row, so in keyboard mode
                        // focus returns to the header. In touch mode focus is left where it is.
                        if (inputModeManager.inputMode == InputMode.Keyboard) {
                            requester.requestFocus()
                        }
                        // Called in both input modes.
                        onFocused()
                    },
                )
            }
        }
    }
}

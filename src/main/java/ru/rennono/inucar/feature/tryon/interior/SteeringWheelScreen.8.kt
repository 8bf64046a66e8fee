/*
 * Renders the steering-wheel centre choice and provides one-field updaters for the paddle
 * settings, all following one pattern: build a changed copy of the SteeringWheelConfig passed in
 * and hand it to onChange. No state is held here; the caller owns the config and must feed the new
 * value back for the selection to change on screen.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The result's paddles keep every other field from the paddles argument, not from config.paddles,
 * so callers should pass config's current paddles.
 */
private fun wheelPaddlesSetEnabled(config: SteeringWheelConfig, paddles: SteeringWheelConfig.Paddles, enabled: Boolean, onChange: (SteeringWheelConfig) -> Unit) {
    onChange(config.copy(paddles = paddles.copy(enabled = enabled)))
}

private fun wheelPaddlesSetIndex(config: SteeringWheelConfig, paddles: SteeringWheelConfig.Paddles, index: Int, onChange: (SteeringWheelConfig) -> Unit) {
    onChange(config.copy(paddles = paddles.copy(index = index)))
}

private fun wheelPaddlesSetMaterial(config: SteeringWheelConfig, paddles: SteeringWheelConfig.Paddles, material: PaddleMaterial, onChange: (SteeringWheelConfig) -> Unit) {
    onChange(config.copy(paddles = paddles.copy(material = material)))
}

/** Решение пользователя по центру руля: оставить родной или стилизовать. */
@Composable
private fun WheelCenterOptions(config: SteeringWheelConfig, enabled: Boolean, onChange: (SteeringWheelConfig) -> Unit) {
    InteriorHeading(stringResource(R.string.volna3_interior_hub_title))
    InteriorGrid(WheelCenter.entries, columns = 1) { choice, cellModifier ->
        val keep = choice == WheelCenter.KeepOriginal
        // Clicking a card that is already selected still calls onChange with an equal config.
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
                // onClick is null and semantics are cleared so the card is the single clickable
                // and announced control, while the radio only shows the same selected state.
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
    InteriorCaption(stringResource(R.string.volna3_interior_hub_hint))
}

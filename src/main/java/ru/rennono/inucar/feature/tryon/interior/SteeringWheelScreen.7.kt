/*
 * Renders the paddle part of the steering wheel settings as a card that never mutates state: every
 * control builds a new SteeringWheelConfig with copy and passes it to onChange, so the caller owns
 * and stores the config. The model grid and material options are composed only while the paddles
 * are switched on. The enabled parameter is forwarded to every control, so one flag locks the
 * whole section.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Paddles section of the wheel settings: the enable toggle, the paddle model grid and the
// material options.
@Composable
private fun WheelPaddles(
    config: SteeringWheelConfig,
    enabled: Boolean,
    onChange: (SteeringWheelConfig) -> Unit,
) {
    // Each callback copies this snapshot, so a change replaces one paddle field and keeps the
    // others as they were at this composition.
    val paddles = config.paddles
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            InteriorToggle(
                label = stringResource(R.string.volna3_interior_paddle_toggle),
                checked = paddles.enabled,
                onCheckedChange = { onChange(config.copy(paddles = paddles.copy(enabled = it))) },
                modifier = Modifier.testTag("wheel-paddles-toggle"),
                enabled = enabled,
            )
            // Switching off only hides model and material; their values stay in the config and
            // return when paddles are switched on again.
            if (paddles.enabled) {
                InteriorHeading(stringResource(R.string.volna3_interior_model))
                // The models are the fixed numbers 1 to 4 in a single row of four cells, so model
                // 3 gets the tag "wheel-paddle-model-3".
                InteriorGrid((1..4).toList(), columns = 4, itemHeight = 64.dp) { model, cell ->
                    val description = stringResource(R.string.volna3_interior_model_number, model)
                    InteriorSelectionCard(
                        selected = paddles.model == model,
                        onClick = { onChange(config.copy(paddles = paddles.copy(model = model))) },
                        modifier = cell.testTag("wheel-paddle-model-$model").semantics { contentDescription = description },
                        enabled = enabled,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                            SteeringPaddleArt(model = model, selected = paddles.model == model, modifier = Modifier.size(width = 26.dp, height = 34.dp))
                            Text(text = model.toString(), style = InUCarType.label, modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() })
                        }
                    }
                }
                InteriorHeading(stringResource(R.string.volna3_interior_material))
                // Every PaddleMaterial entry is offered, and each one is shown through its label.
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

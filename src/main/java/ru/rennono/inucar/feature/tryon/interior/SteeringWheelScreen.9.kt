/*
 * Renders the steering wheel option pickers as grids of chips and colour swatches, with the
 * current choice highlighted. WheelOptions works for any enum list, while WheelPalette adds a
 * heading, preset swatches and a custom colour control. Both only report picks through onChange,
 * so the caller holds the selection and passes it back in.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R

/**
 * Each chip is selected when its value equals selection and is tagged prefix plus the adjusted
 * enum name, so prefix "trim" and value DarkGrey give "trim-darkGrey".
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
    InteriorGrid(items = values, columns = columns) { value, cell ->
        InteriorChip(
            label = stringResource(label(value)),
            selected = selection == value,
            onClick = remember(onChange, value) { { onChange(value) } },
            modifier = cell.testTag("$prefix-${enumName(value)}"),
            enabled = enabled,
        )
    }
}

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
    // Setting columns to colors.size puts all preset swatches in one row.
    InteriorGrid(items = colors, columns = colors.size, cellHeight = 70.dp) { color, cell ->
        InteriorSwatch(
            label = wheelColorName(context, color, signed = true),
            color = materialColor(color.rgb),
            selected = selected == color,
            onClick = remember(onChange, color) { { onChange(color) } },
            modifier = cell.testTag("wheel-color-${color.swatchId}"),
            enabled = enabled,
        )
    }
    // A confirmed custom RGB is wrapped in a new SteeringWheelColor, so a preset swatch is
    // highlighted only if it equals that new value.
    InteriorCustomColor(
        label = stringResource(R.string.volna3_interior_custom),
        rgb = selected.rgb,
        onColorConfirmed = remember(onChange) { { rgb -> onChange(SteeringWheelColor(rgb)) } },
        enabled = enabled,
        testTag = "wheel-color-custom",
    )
}

package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

// Settings block for one wheel part (rim, grip, marker or thread), which draws
// its material and colour options and its toggles.
@Composable
private fun WheelPartSettings(
    part: WheelPart, config: SteeringWheelConfig, enabled: Boolean,
    onChange: (SteeringWheelConfig) -> Unit,
) {
    // Every control gets the same enabled flag, so disabling this block disables all of its
    // controls at once.
    when (part) {
        WheelPart.Rim -> {
            InteriorHeading(stringResource(R.string.volna3_interior_material))
            WheelOptions(
                RimMaterial.entries,
                config.rimEnds.material,
                { it.label },
                "wheel-material",
                {
                    // Each callback builds a whole new config with a single field replaced, so
                    // other settings of this part and of the other parts carry over. The caller
                    // gets the full config and must store it for the change to appear.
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
            // Rim and grip colours come from the upholstery palette, while marker and thread use
            // the accent palette.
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
            // Unlike the rim list, the grip list passes an extra positional argument of 1. It
            // shares the "wheel-material" string with the rim list.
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
            // Marker has no heading or material options, only an accent palette. copy(it) is
            // positional, so it sets the first property of marker; reordering that class's
            // constructor would change which field the palette writes.
            WheelPalette(
                R.string.volna3_interior_marker_color,
                config.marker.color,
                SteeringWheelColor.accents,
                enabled,
                { onChange(config.copy(marker = config.marker.copy(it))) },
            )
        }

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
            // The thread colour palette appears only in Single mode. Switching to another mode
            // hides it but leaves config.thread.color unchanged, so the earlier colour comes back
            // if Single is chosen again.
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

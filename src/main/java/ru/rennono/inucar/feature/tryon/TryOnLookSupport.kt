package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius

/** Vehicle classes a look may name, with their labels. */
internal val tryOnVehicleClasses: Map<String, Int> = mapOf(
    "city_compact" to R.string.tryon_city_compact,
    "crossover" to R.string.tryon_crossover,
    "executive" to R.string.tryon_executive,
    "minivan" to R.string.tryon_minivan,
    "offroad_pickup" to R.string.tryon_offroad_pickup,
)

/** A gold outline around the selected card. */
internal fun Modifier.tryOnSelectionBorder(selected: Boolean): Modifier =
    if (selected) border(2.dp, InUCarPalette.gold, RoundedCornerShape(InUCarRadius.card)) else this

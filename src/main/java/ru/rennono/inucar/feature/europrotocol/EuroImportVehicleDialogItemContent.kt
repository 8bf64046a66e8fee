/*
 * Builds the per-index item lambda for a lazy list of vehicles. Each call reads the vehicle at
 * that index from the captured list and draws a button labelled with euroImportLabel(). The index
 * must lie inside items, or items[index] throws.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// One text button per vehicle; a tap gives haptic feedback and selects the vehicle.
internal fun EuroImportVehicleDialogItemContent(
    items: List<Vehicle>,
    haptics: HapticFeedback,
    select: (Vehicle) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val car = items[index]
    InUCarButton(
        car.euroImportLabel(),
        {
            // The tick is performed before select runs, so the feedback always comes ahead of
            // whatever select does with the chosen vehicle.
            haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            select(car)
        },
        style = InUCarButtonStyle.Text,
    )
}

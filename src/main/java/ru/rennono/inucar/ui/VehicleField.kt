/*
 * Vehicle draft fields with their label resources and keyboard types, which default to text.
 */
package ru.rennono.inucar.ui

import androidx.annotation.StringRes
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.R

internal enum class VehicleField(
    @param:StringRes val label: Int,
    val keyboard: KeyboardType = KeyboardType.Text,
) {
    /**
     * Ordinals index the draft values list, so reordering these entries changes which value each
     * field reads.
     */
    Vin(R.string.vehicle_vin_hint),
    Plate(R.string.vehicle_plate),
    Sts(R.string.vehicle_sts_hint),
    Brand(R.string.vehicle_make),
    Model(R.string.vehicle_model),
}

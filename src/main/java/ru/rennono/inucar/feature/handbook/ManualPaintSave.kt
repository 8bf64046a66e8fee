/*
 * Builds a manual paint selection from the form's current field values and saves it, calling the
 * completion callback only when save reports success.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.MutableState

/** Сохраняет вручную введённую краску и при успехе вызывает [onDone]. */
internal suspend fun manualPaintSave(
    state: VehiclePaintState,
    vehicle: PaintVehicle,
    onDone: () -> Unit,
    make: MutableState<String>,
    code: MutableState<String>,
    name: MutableState<String>,
    finish: MutableState<PaintFinish>,
) {
    // State values are read once here, so edits made while the save runs do not change this
    // selection.
    val selection = PaintSelection.manual(
        vehicleId = vehicle.id,
        make = make.value,
        code = code.value,
        name = name.value,
        finish = finish.value,
    )
    if (state.save(selection)) onDone()
}

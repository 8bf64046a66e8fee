package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState

/** Writes one field value into the draft slots held by [values]. */
private class VehicleFieldSetter(
    private val values: MutableState<ArrayList<String>>,
) : (VehicleField, String) -> Unit {
    /**
     * Routes every field write through setField, which updates the draft held in [values].
     */
    override fun invoke(field: VehicleField, value: String) = setField(values, field, value)
}

package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ru.rennono.inucar.ui.LocalAccountRecords

/**
 * Controller for the persisted paint choice of [vehicle].
 *
 * Observes the stored choice under the app's `filesDir` while in composition.
 */
@Composable
fun rememberVehiclePaint(vehicle: PaintVehicle): VehiclePaintState {
    val records = LocalAccountRecords.current
    val filesDir = LocalContext.current.filesDir
    // A new state is made only when the account records or the vehicle change; otherwise the same
    // instance survives recomposition.
    val state = remember(records, vehicle) { VehiclePaintState(records, vehicle) }
    // Observation restarts when state or filesDir changes and is cancelled when this leaves
    // composition.
    LaunchedEffect(state, filesDir) { state.observe(filesDir) }
    return state
}

/** A "NH701P · Alpine White" line, or null while no paint is selected. */
@Composable
fun vehiclePaintCaption(vehicleId: String, vehicleMake: String): String? =
    rememberVehiclePaint(PaintVehicle(vehicleId, vehicleMake)).selection?.let { "${it.code} · ${it.name}" }

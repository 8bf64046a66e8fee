/*
 * Mirrors stored vehicles onto the garage screen: each emitted list yields a selection, an empty
 * or loaded state and a local-vehicle count for showGarage, and a failure while collecting shows
 * an error state.
 */
package ru.rennono.inucar.ui

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.local.LocalRecords

private suspend fun InUCarViewModel.observeGarage(local: LocalRecords) {
    try {
        observeVehicles(local).collect { vehicles ->
            val active = currentGarage.value
            // Keeps the prior selection while that id is still in the list, else takes the first
            // vehicle, or null when the list is empty.
            val selectedId = if (vehicles.any { it.id == active.selectedVehicleId }) {
                active.selectedVehicleId
            } else {
                vehicles.firstOrNull()?.id
            }
            showGarage(
                content = if (vehicles.isEmpty()) {
                    GarageContent.Empty
                } else {
                    GarageContent.Loaded(vehicles)
                },
                local = local,
                selectedVehicleId = selectedId,
                localVehicleCount = vehicles.count { it.isLocal },
            )
        }
    } catch (error: Exception) {
        // Rethrows on cancellation so it never shows as a garage error.
        coroutineContext.ensureActive()
        showGarage(
            content = GarageContent.Failed(UiError(R.string.garage_error)),
            local = local,
        )
    }
}

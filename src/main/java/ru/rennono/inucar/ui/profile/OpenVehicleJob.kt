/*
 * Runs a one-shot lookup of stored vehicles and writes the outcome into shared Compose states: a
 * navigation destination, an error flag and a checking flag.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.wiring.WiringScope

private class OpenVehicleJob(
    private val local: LocalRecords,
    private val owner: WiringScope,
    private val model: InUCarViewModel,
    private val destinationState: MutableState<ProfileDestination>,
    private val vehicleErrorState: MutableState<Boolean>,
    private val checkingVehicleState: MutableState<Boolean>,
) {
    // Opens the first stored vehicle, or the add-vehicle screen when none exists.
    suspend fun run() {
        try {
            // Takes only the first emitted snapshot instead of collecting updates; an empty
            // snapshot gives null.
            val vehicle = local.observeVehicles().first().firstOrNull()
            // The result is applied only while the owner is still current, so a stale lookup
            // neither navigates nor opens a vehicle.
            if (owner.isCurrent()) {
                if (vehicle == null) destinationState.value = ProfileDestination.AddVehicle else model.openProfileVehicle(vehicle)
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not reported as a vehicle error.
            throw error
        } catch (_: Exception) {
            vehicleErrorState.value = true
        } finally {
            // Cleared on every exit, including failure, cancellation and a non-current owner.
            checkingVehicleState.value = false
        }
    }
}

/*
 * Writes a new model year into a stored vehicle record, keeping the rest of the payload and its
 * blobs. The write happens only while the caller still reports itself current and the stored VIN
 * matches. On success it closes the screen, and on failure it sets the failed flag.
 */
package ru.rennono.inucar.feature.garage

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.toVehicle

internal suspend fun saveVehicleYear(
    records: LocalRecords,
    vehicle: Vehicle,
    isCurrent: () -> Boolean,
    close: () -> Unit,
    year: Int,
    failed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        try {
            records.update("vehicle", vehicle.id) { old ->
                check(isCurrent())
                val current = old?.toVehicle() ?: error("Required value was null.")
                // The stored record must still belong to the same vehicle (by VIN).
                val currentVin = normalizeOwnerVin(current.info.vin ?: "")
                // A missing VIN on either side normalizes the empty string, so two VIN-less
                // records compare as equal.
                val requestedVin = normalizeOwnerVin(vehicle.info.vin ?: "")
                check(currentVin == requestedVin)
                // The map plus replaces only the year key. For example, a payload of {make,
                // year=2010} saved with 2015 becomes {make, year=2015}.
                val payload = JsonObject(
                    (old?.payload ?: error("Required value was null.")) + ("year" to JsonPrimitive(year))
                )
                payload to (old?.blobs ?: error("Required value was null."))
            }
            // The current state is checked again after the write, because the caller may have
            // stopped being current while the update was suspended.
            if (isCurrent()) close()
        } catch (exception: Exception) {
            // Cancellation is rethrown so the coroutine still stops; every other exception,
            // including a missing record or a VIN mismatch, only marks the save as failed.
            if (exception is CancellationException) throw exception
            failed.value = true
        }
    } finally {
        // The saving flag is cleared on every exit path, including cancellation, so the year
        // buttons become enabled again.
        saving.value = false
    }
}

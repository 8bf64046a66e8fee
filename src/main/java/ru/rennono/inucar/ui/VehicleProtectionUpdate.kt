/*
 * Writes or replaces a vehicle's protection layer in local records under the given id.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.ProtectionLayer
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.updateProtection

private suspend fun updateVehicleProtection(
    records: LocalRecords,
    vehicle: Vehicle,
    id: String,
    layerRecord: ProtectionLayer?
) {
    // A null layerRecord is passed as is, which is the same call the removal helper makes.
    records.updateProtection(vehicle.id, id, layerRecord)
}

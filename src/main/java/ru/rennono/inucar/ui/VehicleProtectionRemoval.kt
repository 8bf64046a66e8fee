/*
 * Clears one protection layer of a vehicle in local records by writing null under that layer's id.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.ProtectionLayer
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.updateProtection

private suspend fun removeVehicleProtection(
    records: LocalRecords,
    vehicle: Vehicle,
    record: ProtectionLayer
) {
    // Only record.id is read from the layer.
    records.updateProtection(vehicle.id, record.id, null)
}

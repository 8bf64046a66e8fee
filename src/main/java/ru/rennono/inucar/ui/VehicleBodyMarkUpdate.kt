/*
 * Writes one zone's body mark for a vehicle to local records, keyed by the vehicle's id.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.BodyMark
import ru.rennono.inucar.data.BodyZone
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.updateBodyMark

private suspend fun updateVehicleBodyMark(
    records: LocalRecords,
    vehicle: Vehicle,
    zone: BodyZone,
    mark: BodyMark?
) {
    // A null mark is passed through to updateBodyMark unchanged.
    records.updateBodyMark(vehicle.id, zone, mark)
}

/*
 * Stores a make/model hint as a local edit of the matching vehicle record whenever the saver is
 * invoked.
 */
package ru.rennono.inucar.feature.service

import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords

// Подсказку марки/модели пишем как локальную правку записи авто (vehicle).
private class ServiceHintSaver(
    private val records: LocalRecords,
    private val vehicle: Vehicle,
    private val hint: ServiceVehicleHint,
    private val host: ServiceHost,
) {
    suspend operator fun invoke() {
        // serviceHintEdit builds the edit from record r, the hint and host.isCurrent, read when
        // the lambda runs.
        records.update("vehicle", vehicle.id) { r -> serviceHintEdit(r, hint, host.isCurrent) }
    }
}

/*
 * Reports whether any vehicle in the first emitted list shows exactly the given name.
 */
package ru.rennono.inucar.ui.wiring

import kotlinx.coroutines.flow.first

import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.local.LocalRecords

internal suspend fun vehicleNameMatches(records: LocalRecords, name: String): Boolean =
    records.observeVehicles().first().any { vehicle ->
        val shown = vehicle.info.nickname?.takeIf(String::isNotBlank) ?: vehicle.info.makeAndModel
        // Case-sensitive, exact match.
        shown == name
    }

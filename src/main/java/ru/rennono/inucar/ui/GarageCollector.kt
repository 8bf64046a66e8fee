/*
 * Flow collector that shows each emitted vehicle list as ready garage content, passing along its
 * LocalRecords.
 */
package ru.rennono.inucar.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords

internal class GarageCollector(
    private val model: InUCarViewModel, private val local: LocalRecords
) : FlowCollector<List<Vehicle>> {

    override suspend fun emit(value: List<Vehicle>) {
        model.showGarage(GarageContent.Ready(value), local)
    }
}

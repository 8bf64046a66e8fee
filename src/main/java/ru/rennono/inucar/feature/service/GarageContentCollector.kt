/*
 * Adapts an untyped flow collector so that each value it receives is passed downstream wrapped as
 * GarageContent.Ready.
 */
package ru.rennono.inucar.feature.service

import ru.rennono.inucar.data.Vehicle
import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.ui.GarageContent

// Каждый пришедший список гаража передаём дальше как GarageContent.Ready.
internal class GarageContentCollector(
    private val collector: FlowCollector<GarageContent>,
) : FlowCollector<Any> {
    /**
     * Suspends until the downstream collector has handled the wrapped list.
     */
    override suspend fun emit(value: Any) { collector.emit(GarageContent.Ready(value as List<Vehicle>)) }
}

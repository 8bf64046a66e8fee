/*
 * Adapts a flow of nullable values into successful results, casting each value to a nullable list
 * before forwarding it.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.coroutines.flow.FlowCollector

/** Оборачивает каждый полученный список в успешный Result. */
private class EuroprotocolScreenResultCollector<T>(
    private val collector: FlowCollector<Result<List<*>?>>,
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        collector.emit(Result.success(value as List<*>?))
    }
}

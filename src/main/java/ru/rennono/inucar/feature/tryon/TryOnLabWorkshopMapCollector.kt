package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.FlowCollector

// Wraps every emitted list in a successful Result for the downstream collector.
internal class TryOnLabWorkshopMapCollector<T>(
    private val collector: FlowCollector<Result<List<T>>>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // Never emits a failure; upstream exceptions are not wrapped as Result.failure here.
        collector.emit(Result.success(value))
    }
}

package ru.rennono.inucar.feature.papers.stories

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.Vehicle

/**
 * Failures produce an empty vehicle list.
 */
private suspend fun FlowCollector<List<Vehicle>>.emitEmptyVehicles(error: Throwable) {
    // The error is swallowed, and collectors receive an empty list, not an exception.
    emit(emptyList())
}

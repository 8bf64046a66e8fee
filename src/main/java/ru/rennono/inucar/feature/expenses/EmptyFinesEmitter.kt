package ru.rennono.inucar.feature.expenses

import kotlinx.coroutines.flow.FlowCollector

/**
 * On a fines-stream failure, emits an empty fine list instead.
 */
private class EmptyFinesEmitter {

    /** Emit one empty list and complete. */
    suspend operator fun invoke(collector: FlowCollector<in List<ExpenseFine>>, e: Throwable) {
        // The error is dropped, so downstream sees this list like a real empty result.
        collector.emit(emptyList())
    }
}

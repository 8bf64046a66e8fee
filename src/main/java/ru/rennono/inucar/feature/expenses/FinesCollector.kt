package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Folds the fines stream into the produced state.
 */
private class FinesCollector(
    private val scope: ProduceStateScope<List<ExpenseFine>>,
) : FlowCollector<List<ExpenseFine>> {

    /** Apply each emitted fine list to the state value. */
    override suspend fun emit(value: List<ExpenseFine>) {
        // Each emission replaces the whole list: the latest list wins and nothing is merged.
        scope.value = value
    }
}

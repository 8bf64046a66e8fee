/*
 * Wraps each emitted ExpenseSources value as a Ready read and stores it in the produce-state
 * scope.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Collector of the remaining expense sources (ready). */
internal class OtherReadyCollector(
    private val scope: ProduceStateScope<ExpenseRead<ExpenseSources>>,
) : FlowCollector<ExpenseSources> {
    override suspend fun emit(value: ExpenseSources) {
        // Later emissions replace earlier ones.
        scope.value = ExpenseRead.Ready(value)
    }
}

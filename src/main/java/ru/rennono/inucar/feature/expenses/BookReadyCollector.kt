/*
 * Forwards each emitted expense list into the produce-state scope, wrapped as a Ready read.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Collector of the book branch (ready). */
internal class BookReadyCollector(
    private val scope: ProduceStateScope<ExpenseRead<List<Expense>>>,
) : FlowCollector<List<Expense>> {
    override suspend fun emit(value: List<Expense>) {
        // Each emission overwrites the prior value, so the newest list wins.
        scope.value = ExpenseRead.Ready(value)
    }
}

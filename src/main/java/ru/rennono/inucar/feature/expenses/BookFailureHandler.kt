package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Book read failure handler: marks the book as failed. */
internal class BookFailureHandler(
    private val scope: ProduceStateScope<ExpenseRead<List<Expense>>>,
) {
    suspend fun invoke(collector: FlowCollector<List<Expense>>, e: Throwable) {
        // Replaces any earlier Ready value, and nothing is emitted, so the flow ends here.
        scope.value = ExpenseRead.Failed
    }
}

package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Failure handler for the remaining expense sources: marks them as failed. */
internal class OtherFailureHandler(
    private val scope: ProduceStateScope<ExpenseRead<ExpenseSources>>,
) {
    suspend fun invoke(collector: FlowCollector<ExpenseSources>, e: Throwable) {
        // Replaces any earlier Ready value, and nothing is emitted, so the flow ends here.
        scope.value = ExpenseRead.Failed
    }
}

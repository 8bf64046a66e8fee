package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.Vehicle

/**
 * The account-vehicles read failed: publish [ExpenseRead.Failed] instead of a list.
 */
private class AccountVehiclesFailure(
    private val scope: ProduceStateScope<ExpenseRead<List<Vehicle>>>,
) {

    suspend operator fun invoke(collector: FlowCollector<in List<Vehicle>>, e: Throwable) {
        // Both the collector and the error are ignored, so nothing more is emitted and the read
        // stays Failed.
        scope.value = ExpenseRead.Failed
    }
}

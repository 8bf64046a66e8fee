package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.Vehicle

/**
 * Folds the account-vehicles stream into a [ExpenseRead.Ready].
 */
private class AccountVehiclesCollector(
    private val scope: ProduceStateScope<ExpenseRead<List<Vehicle>>>,
) : FlowCollector<List<Vehicle>> {

    /** Apply each emitted account list to the read value. */
    override suspend fun emit(value: List<Vehicle>) {
        // Each emission replaces the previous value, and an empty list still counts as Ready, not
        // Failed.
        scope.value = ExpenseRead.Ready(value)
    }
}

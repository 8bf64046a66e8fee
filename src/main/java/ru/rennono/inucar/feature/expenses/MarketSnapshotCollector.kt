/*
 * Copies each market snapshot from a flow into a produce-state scope unchanged.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot

/** Market snapshot collector. */
class MarketSnapshotCollector(
    private val scope: ProduceStateScope<ExpenseMarketSnapshot?>,
) : FlowCollector<ExpenseMarketSnapshot?> {
    override suspend fun emit(value: ExpenseMarketSnapshot?) {
        // Null emissions pass through too, clearing the state.
        scope.value = value
    }
}

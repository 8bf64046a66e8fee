package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.catch
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot

/**
 * Dossier snapshot producer for [vehicle], reading records from [local].
 *
 * The dossier is only observed while [marketState] holds no market snapshot.
 */
class DossierProducer(
    private val vehicle: Vehicle?,
    private val local: LocalRecords,
    private val marketState: State<ExpenseMarketSnapshot?>,
) {
    suspend fun invoke(scope: ProduceStateScope<ExpenseMarketSnapshot?>) {
        // Reset first, so an early return never leaves an older dossier snapshot showing.
        scope.value = null
        // A market snapshot wins over the dossier. This is checked once, at start, and is not
        // re-read during collection.
        if (marketState.value != null) return
        if (vehicle == null) return
        // Observe errors fall back to an empty record list instead of propagating.
        local.observe("dossier")
            .catch(DossierErrorHandler()::invoke)
            .collect(DossierSnapshotCollector(scope, vehicle))
    }
}

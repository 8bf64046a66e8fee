package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.feature.expenses.ownership.dossierMarketSnapshot

/**
 * Dossier snapshot collector: builds the market snapshot from the `meta`
 * object of the dossier header record.
 */
class DossierSnapshotCollector(
    private val scope: ProduceStateScope<ExpenseMarketSnapshot?>,
    private val vehicle: Vehicle,
) : FlowCollector<List<SyncRecord>> {
    override suspend fun emit(value: List<SyncRecord>) {
        // Only the dossier header record counts; if it is absent, meta is null.
        val record = value.firstOrNull { it.id == RecordKinds.headerId("dossier") }
        val meta = record?.payload?.obj("meta")
        // Runs even with null meta, and each emission replaces the previous snapshot.
        scope.value = dossierMarketSnapshot(meta, vehicle)
    }
}

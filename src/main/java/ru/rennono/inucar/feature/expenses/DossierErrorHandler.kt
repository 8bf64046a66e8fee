package ru.rennono.inucar.feature.expenses

import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Dossier observe failure: fall back to an empty record list.
 */
class DossierErrorHandler {
    suspend fun invoke(collector: FlowCollector<List<SyncRecord>>, e: Throwable) {
        // No header record reaches the collector, so the snapshot is built from null meta.
        collector.emit(emptyList<SyncRecord>())
    }
}

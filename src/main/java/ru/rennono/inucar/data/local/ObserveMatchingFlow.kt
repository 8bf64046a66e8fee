/*
 * Wraps a records-file flow so that each collect call collects the source through an
 * ObserveMatchingCollector, which emits filtered active-record lists. Nothing runs until collect
 * is called.
 */
package ru.rennono.inucar.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

private class ObserveMatchingFlow(
    private val source: Flow<RecordsFile?>,
    private val records: LocalRecords,
    private val matches: (String) -> Boolean,
) : Flow<List<SyncRecord>> {
    override suspend fun collect(collector: FlowCollector<List<SyncRecord>>) {
        source.collect(
            ObserveMatchingCollector(collector, records, matches)
        )
    }
}

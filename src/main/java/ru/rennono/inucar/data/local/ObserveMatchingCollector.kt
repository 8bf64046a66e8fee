/*
 * Turns each emitted records file into the list of active records whose keys pass the matches
 * predicate, and sends it downstream. A null file throws IllegalStateException from checkNotNull.
 */
package ru.rennono.inucar.data.local

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

internal class ObserveMatchingCollector(
    private val collector: FlowCollector<List<SyncRecord>>,
    private val records: LocalRecords,
    private val matches: (String) -> Boolean,
) : FlowCollector<RecordsFile?> {
    override suspend fun emit(value: RecordsFile?) {
        collector.emit(records.activeRecords(checkNotNull(value), matches))
    }
}

/*
 * Maps each Unit emission to a list built from the record of every value in the local snapshot's
 * studio entries, so each signal re-reads the current state.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

internal class RecordsMappingCollector(
    private val collector: FlowCollector<List<SyncRecord>>,
    private val records: StudioBookRecords,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        collector.emit(records.local.snapshot().studioEntries().values.map { it.record })
    }
}

/*
 * Turns each Unit signal from an upstream flow into the current list of sync records. Every
 * collect wraps the downstream collector in a new RecordsMappingCollector.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

internal class RecordsListFlow(
    private val flow: Flow<Unit>,
    private val records: StudioBookRecords,
) : Flow<List<SyncRecord>> {
    override suspend fun collect(collector: FlowCollector<List<SyncRecord>>) {
        flow.collect(RecordsMappingCollector(collector, records))
    }
}

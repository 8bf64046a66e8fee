/*
 * Wraps a flow of record lists so collectors receive StudioBookFile values. Each collect builds a
 * new StudioBookFileCollector that shares the same isCurrent check and performs that check on
 * every emission.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

internal class StudioBookFileFlow(
    private val flow: Flow<List<SyncRecord>>,
    private val isCurrent: () -> Boolean,
) : Flow<StudioBookFile> {
    override suspend fun collect(collector: FlowCollector<StudioBookFile>) {
        flow.collect(StudioBookFileCollector(collector, isCurrent))
    }
}

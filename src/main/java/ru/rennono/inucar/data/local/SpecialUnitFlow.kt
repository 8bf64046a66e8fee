/*
 * Maps a records-file flow to a Unit flow by collecting the source through SpecialUnitCollector on
 * every collect call.
 */
package ru.rennono.inucar.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SpecialUnitFlow(
    private val source: Flow<RecordsFile?>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(
            SpecialUnitCollector(collector)
        )
    }
}

/*
 * Ignores each records file value, including null, and emits Unit downstream, signalling only that
 * an update arrived.
 */
package ru.rennono.inucar.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class SpecialUnitCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<RecordsFile?> {
    override suspend fun emit(value: RecordsFile?) {
        collector.emit(Unit)
    }
}

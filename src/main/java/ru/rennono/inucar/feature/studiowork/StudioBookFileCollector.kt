/*
 * Projects each emitted record list into a StudioBookFile and forwards it to the downstream
 * collector.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

internal class StudioBookFileCollector(
    private val collector: FlowCollector<StudioBookFile>,
    private val isCurrent: () -> Boolean,
) : FlowCollector<List<SyncRecord>> {
    override suspend fun emit(value: List<SyncRecord>) {
        val file = projectStudioBook(value)
        // The check runs after projection and right before emit, so it reflects the scope at that
        // moment.
        requireStudioScope(isCurrent)
        collector.emit(file)
    }
}

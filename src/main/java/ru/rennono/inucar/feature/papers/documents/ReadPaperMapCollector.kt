package ru.rennono.inucar.feature.papers.documents

import kotlinx.coroutines.flow.FlowCollector

private class ReadPaperMapCollector(
    private val downstream: FlowCollector<PaperRead>,
) : FlowCollector<ByteArray?> {
    /**
     * Every value, null included, becomes a finished read with loading off.
     */
    override suspend fun emit(value: ByteArray?) {
        downstream.emit(PaperRead(value, loading = false))
    }
}

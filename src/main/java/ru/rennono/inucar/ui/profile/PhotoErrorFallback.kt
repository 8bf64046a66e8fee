package ru.rennono.inucar.ui.profile

import kotlinx.coroutines.flow.FlowCollector

// Emits no photo bytes when loading the photo fails.
private class PhotoErrorFallback : suspend FlowCollector<ByteArray?>.(Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ByteArray?>, error: Throwable) {
        // Drops the error and emits null downstream instead of failing.
        collector.emit(null)
    }
}

package ru.rennono.inucar.feature.service

import kotlinx.coroutines.flow.FlowCollector

// On a loading failure the preview falls back to showing nothing.
private suspend fun emitNullPreview(collector: FlowCollector<ByteArray?>, e: Throwable) {
    // The error is neither logged nor rethrown, and collectors receive null.
    collector.emit(null)
}

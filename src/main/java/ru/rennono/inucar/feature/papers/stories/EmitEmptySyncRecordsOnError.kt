package ru.rennono.inucar.feature.papers.stories

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

/** Failures produce an empty record list. */
private suspend fun FlowCollector<List<SyncRecord>>.emitEmptySyncRecordsOnError(error: Throwable) {
    // The Throwable is not rethrown, so collectors continue with an empty list.
    emit(emptyList())
}

/*
 * Replaces a failure with one empty sync-record list sent downstream.
 */
package ru.rennono.inucar.feature.papers.stories

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.data.sync.SyncRecord

private suspend fun FlowCollector<List<SyncRecord>>.emitEmptySyncRecords(error: Throwable) {
    emit(emptyList())
}

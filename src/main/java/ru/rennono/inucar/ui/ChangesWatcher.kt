package ru.rennono.inucar.ui

import ru.rennono.inucar.data.local.LocalRecords

/** Every change to the local records requests an account sync. */
private class ChangesWatcher(
    private val records: LocalRecords,
    private val wakeups: AccountSyncWakeups,
) {
    suspend fun run() {
        // Suspends while changes emits; every emission triggers one request.
        records.changes.collect { wakeups.request() }
    }
}

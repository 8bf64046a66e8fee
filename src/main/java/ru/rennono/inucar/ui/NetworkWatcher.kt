package ru.rennono.inucar.ui

import android.app.Application

/** Forwards network availability changes to the account sync wakeups. */
private class NetworkWatcher(
    private val viewModel: InUCarViewModel,
    private val wakeups: AccountSyncWakeups,
) {
    suspend fun run() {
        // Passes the Application context and networkChanged as the availability callback.
        observeAccountSyncNetwork(viewModel.getApplication<Application>(), wakeups::networkChanged)
    }
}

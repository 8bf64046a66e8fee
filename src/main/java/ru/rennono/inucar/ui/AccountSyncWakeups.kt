package ru.rennono.inucar.ui

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Only the latest pending wake-up is kept, so repeated requests collapse into one early sync.
 */
internal class AccountSyncWakeups {
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private var validated: Boolean? = null

    fun request() {
        requests.trySend(Unit)
    }

    fun networkChanged(online: Boolean) {
        // Only a false-to-online change wakes a sync; the first report, while validated is null,
        // never does.
        val recovered = this.validated == false && online
        this.validated = online
        if (recovered) request()
    }

    suspend fun run(
        foreground: StateFlow<Boolean>,
        isCurrent: () -> Boolean,
        sync: suspend () -> Long,
    ) {
        while (isCurrent()) {
            foreground.first { it }
            if (!isCurrent()) return
            requests.tryReceive() // drop a wake-up already covered by the sync below
            // The returned value is the wait in milliseconds before the next sync.
            val interval = sync()
            if (!isCurrent()) return
            // CONFLATED keeps only the latest pending wake-up; a request ends the wait early.
            withTimeoutOrNull(interval) { requests.receive() }
        }
    }
}

package ru.rennono.inucar.ui.wiring

import android.app.Application
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.europrotocol.clearEuroGuestDraft

// Clears the guest accident draft kept for the previous records' account when
// the scope exits; storage failures are only logged.
internal suspend fun clearPreviousGuestDraft(scope: WiringScope, previous: LocalRecords) {
    try {
        // Keyed by the previous records' account, not the current one, so only that account's
        // draft is cleared.
        clearEuroGuestDraft(scope.model.getApplication<Application>(), previous.accountId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, never swallowed.
        throw e
    } catch (_: IOException) {
        Log.w("PapersWiring", "Could not clear the previous guest accident draft")
    } catch (_: SecurityException) {
        Log.w("PapersWiring", "Could not clear the previous guest accident draft")
    }
}

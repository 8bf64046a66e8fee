/*
 * Wraps one LocalRecords deletion so that a failure becomes a string resource id in the caller's
 * error state, and the busy flag is cleared however the call ends.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords

/** Deletes a record, reporting failure through [error]. */
private suspend fun deleteCandidate(
    local: LocalRecords,
    kind: String,
    id: String,
    error: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    try {
        local.delete(kind, id)
    } catch (e: Exception) {
        // Cancellation is rethrown rather than shown as a delete failure, so the coroutine still
        // stops.
        if (e is CancellationException) throw e
        error.value = R.string.garage_check_delete_failed
    } finally {
        busy.value = false
    }
}

/*
 * Turns a stored candidate into a vehicle through LocalRecords and hands it to a callback. Any
 * other failure becomes a retry message, and busy is cleared at the end.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords

/** Promotes a candidate, then passes the resulting vehicle to [onPromoted]. */
private suspend fun promoteAndNotify(
    onPromoted: (Vehicle) -> Unit,
    local: LocalRecords,
    id: String,
    error: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    try {
        // onPromoted runs only after promoteCandidate returns; an exception thrown by the callback
        // itself is also caught and shown as the retry message.
        onPromoted(local.promoteCandidate(id))
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = R.string.garage_save_retry
    } finally {
        busy.value = false
    }
}

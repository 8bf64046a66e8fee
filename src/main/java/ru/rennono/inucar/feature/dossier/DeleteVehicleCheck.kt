/*
 * Removes a check from the session, flags failure on error, and always clears the deleting state
 * and the pending id.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deleteVehicleCheck(
    session: VehicleCheckSession,
    id: String,
    deleteFailed: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    deleteId: MutableState<String?>,
) {
    try {
        session.remove(id)
    } catch (error: Exception) {
        // Cancellation is rethrown, not reported as a failed delete.
        if (error is CancellationException) throw error
        deleteFailed.value = true
    } finally {
        deleting.value = false
        deleteId.value = null
    }
}

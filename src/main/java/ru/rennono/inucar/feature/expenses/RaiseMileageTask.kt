package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Raises the vehicle's mileage to the saved expense's odometer. Best-effort:
 * a failure other than cancellation raises the error flag instead of crashing.
 */
private class RaiseMileageTask(
    private val repo: ExpenseRepository,
    private val vehicleId: String,
    private val saved: Expense,
    private val operationFailed: MutableState<Boolean>,
) {

    suspend fun run() {
        try {
            saved.odometer?.let { repo.raiseMileage(vehicleId = vehicleId, entered = it) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of reporting a
            // failed raise.
            throw e
        } catch (_: Exception) {
            // Any other error only sets the flag, and run returns normally.
            operationFailed.value = true
        }
    }
}

/*
 * Loads the cached vehicle checks and stores the outcome in cacheRead. It then updates the
 * legacy-report flag from the archive. Only when querying is allowed does it start following
 * checks.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.feature.dossier.VehicleCheckSession

@Suppress("TooGenericExceptionCaught")
internal suspend fun loadGarageChecks(
    checks: VehicleCheckSession,
    canQueryChecks: Boolean,
    cacheRead: MutableState<Result<Unit>>,
    hasLegacyReports: MutableState<Boolean>,
) {
    // Each call overwrites any earlier result, so a success clears a previous failure.
    cacheRead.value = try {
        checks.loadCache()
        Result.success(Unit)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops rather than being stored as a
        // failure.
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    // A failed archive read keeps the previous flag value.
    try {
        hasLegacyReports.value = checks.archive.previousReports().isNotEmpty()
    } catch (error: Exception) {
        if (error is CancellationException) throw error
    }
    if (canQueryChecks) {
        checks.followChecks()
    }
}

package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.observeVehicles

// Resolves the vehicle a policy reminder opens. With a routed id only a
// matching local vehicle counts; without one the first local vehicle is used.
internal suspend fun ProduceStateScope<Result<String?>?>.lookupVehicleId(
    scope: WiringScope,
    vehicleId: String?,
    recordId: String?,
) {
    value = try {
        val localVehicles = scope.records?.let { it.observeVehicles()?.first() }.orEmpty()
        // A record id alone still routes: equals(null) never matches, so the result is
        // success(null), not the first vehicle.
        val route = vehicleId != null || recordId != null
        val vehicle = if (route) {
            localVehicles.firstOrNull { it.id.equals(vehicleId, ignoreCase = true) }
        } else {
            localVehicles.firstOrNull()
        }
        Result.success(vehicle?.id)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled producer is not reported as a failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}

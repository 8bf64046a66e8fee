/*
 * Looks up papers for a vehicle id, which may be null, in the current draft's notice zone, running
 * inside euroDisk.
 */
package ru.rennono.inucar.feature.europrotocol

import java.time.ZoneId
import kotlinx.coroutines.withContext

internal class VehiclePapersLoader(
    private val papersForVehicle: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    private val current: EuroDraft,
) {
    internal suspend operator fun invoke(vehicleId: String?) =
        withContext(euroDisk) { papersForVehicle(vehicleId, current.notice.zone) }
}

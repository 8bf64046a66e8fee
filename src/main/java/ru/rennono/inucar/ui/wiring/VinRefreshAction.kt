/*
 * Forwards each call's vehicle id and current VIN, together with the held scope, to
 * GarageWiring.refreshVin.
 */
package ru.rennono.inucar.ui.wiring

/** Обновление VIN через гараж. */
internal class VinRefreshAction(private val scope: WiringScope) : suspend (String, String) -> Unit {
    override suspend fun invoke(vehicleId: String, currentVin: String) {
        GarageWiring.refreshVin(scope, vehicleId, currentVin)
    }
}

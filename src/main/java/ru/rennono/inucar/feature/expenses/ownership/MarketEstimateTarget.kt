/*
 * Records the vehicle id, identity and market subject an estimate was made for; matches needs all
 * three to equal the vehicle's current target.
 */
package ru.rennono.inucar.feature.expenses.ownership

import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.garage.MarketSubject

data class MarketEstimateTarget(
    val vehicleId: String,
    val identity: String,
    val subject: MarketSubject
) {
    fun matches(vehicle: Vehicle): Boolean = this == vehicle.marketEstimateTarget()
}

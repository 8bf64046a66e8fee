/*
 * Holds one driver's side of an accident form as an immutable serializable value with empty or
 * null defaults; ready checks whether it is complete and markDamage returns an updated copy.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

@Serializable
data class EuroDriver(
    val vehicle: String = "",
    val plate: String = "",
    val vin: String = "",
    val registration: String = "",
    val owner: String = "",
    val ownerAddress: String = "",
    val driver: String = "",
    val birthDate: String = "",
    val address: String = "",
    val telephone: String = "",
    val license: String = "",
    val category: String = "",
    val licenseDate: String = "",
    val authority: String = "",
    val insurer: String = "",
    val policy: String = "",
    val policyEnd: String = "",
    val casco: Boolean? = null,
    val impact: EuroPoint? = null,
    val damageMarks: List<EuroPoint> = emptyList(),
    val damage: String = "",
    val remarks: String = "",
    val circumstances: Set<Int> = emptySet(),
    val otherCircumstance: String = "",
    val description: String = "",
    val isOwner: Boolean? = null,
    val canMove: Boolean? = null,
    val vehicleLocation: String = "",
    val difference: String = "",
) {
    /**
     * Stops at the first blank required field or malformed date; policyEnd is optional but must
     * pass euroDate when given.
     */
    val ready: Boolean get() {
        if (listOf(vehicle, owner, driver, insurer, policy, damage, description, ownerAddress, address, birthDate, license, licenseDate)
                .any { it.isBlank() }) return false
        if (!euroDate(birthDate) || !euroDate(licenseDate)) return false
        if (policyEnd.isNotEmpty() && !euroDate(policyEnd)) return false
        // Either plate or vin is enough to identify the vehicle.
        if (plate.isEmpty() && vin.isEmpty()) return false
        if (impact == null) return false
        // A free-text circumstance can stand in for ticked ones.
        if (circumstances.isEmpty() && otherCircumstance.isEmpty()) return false
        if (isOwner == null) return false
        // canMove must be answered; a vehicle that cannot move also needs its location.
        val move = canMove ?: return false
        return move || vehicleLocation.isNotEmpty()
    }

    /**
     * The first mark replaces impact; later ones append until 24 are stored, after which new
     * points are ignored and this same instance is returned.
     */
    fun markDamage(point: EuroPoint, first: Boolean): EuroDriver {
        val clipped = point.clamp(0.0, 1.0)
        return when {
            first -> copy(impact = clipped)
            damageMarks.size < 24 -> copy(damageMarks = damageMarks + clipped)
            else -> this
        }
    }
}

/*
 * Sorts an accident into a EuroEligibility outcome from nullable yes/no answers, and gives a
 * numeric limit only for the Eligible outcome. The limit depends on disagreement and official
 * photos.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

@Serializable
data class EuroConditions(
    val injuries: Boolean? = null,
    val twoVehicles: Boolean? = null,
    val onlyVehiclesDamaged: Boolean? = null,
    val bothInsured: Boolean? = null,
    val disagreement: Boolean? = null,
) {
    val eligibility: EuroEligibility
        get() = when {
            // Injuries are checked first, so they override all other answers.
            injuries == true -> EuroEligibility.Emergency
            injuries == null -> EuroEligibility.Pending
            // A single false here gives Police, even when the other answers are still null.
            listOf(twoVehicles, onlyVehiclesDamaged, bothInsured).contains(false) -> EuroEligibility.Police
            twoVehicles == true && onlyVehiclesDamaged == true && bothInsured == true && disagreement != null -> EuroEligibility.Eligible
            else -> EuroEligibility.Pending
        }
    // Maximum amount allowed for this case, or null if none applies.
    fun limit(officialPhotos: Boolean): Int? = if (eligibility != EuroEligibility.Eligible) null else when {
        // Disagreement without official photos returns null, the same as an ineligible case.
        disagreement == true -> if (officialPhotos) 200000 else null
        officialPhotos -> 400000
        else -> 100000
    }
}

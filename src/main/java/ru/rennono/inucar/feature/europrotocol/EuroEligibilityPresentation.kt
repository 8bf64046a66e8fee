/*
 * Derives display answers from a notice's conditions: the check result, which question or limits
 * to show, and the stage path restored from saved names.
 */
package ru.rennono.inucar.feature.europrotocol

val EuroNotice.checkResult: EuroCheckResult
    get() = when (conditions.eligibility) {
        EuroEligibility.Pending -> EuroCheckResult.Pending
        EuroEligibility.Emergency -> EuroCheckResult.Emergency
        EuroEligibility.Police -> EuroCheckResult.Police
        // An eligible notice is Ready only when conditions.limit(officialPhotos) yields a value;
        // null means photos are still needed.
        EuroEligibility.Eligible -> if (conditions.limit(officialPhotos) == null) {
            EuroCheckResult.NeedsPhotos
        } else {
            EuroCheckResult.Ready
        }
    }

val EuroConditions.needsVehicleDamageAnswer: Boolean
    get() = twoVehicles == true && onlyVehiclesDamaged == null

/**
 * Shown only when disagreement is explicitly false; an unanswered null hides the limits.
 */
val EuroConditions.showUndisputedLimits: Boolean
    get() = disagreement == false

fun EuroNotice.confirmTwoVehicles(onlyVehiclesDamaged: Boolean): EuroNotice =
    answer(
        conditions.copy(
            twoVehicles = true,
            onlyVehiclesDamaged = onlyVehiclesDamaged
        )
    )

/**
 * valueOf throws on an unknown name and last() throws on an empty list; for example, [Start,
 * Conditions] restores to stage Start with an empty history.
 */
fun restoreEuroPath(saved: List<String>): EuroPath {
    // Conditions is restored as Start, and consecutive Start stages collapse into one
    val stages = buildList {
        for (value in saved) {
            val stage = EuroStage.valueOf(value)
                .let { if (it == EuroStage.Conditions) EuroStage.Start else it }
            if (stage == EuroStage.Start && lastOrNull() == EuroStage.Start) continue
            add(stage)
        }
    }
    return EuroPath(
        stage = stages.last(),
        history = stages.dropLast(1)
    )
}

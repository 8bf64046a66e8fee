/*
 * Decides whether a check target belongs to the user's own car. Targets not marked owned always
 * pass. Otherwise the target must equal one that garageOwnedCheckTarget rebuilds from local
 * records.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.toVehicle
import ru.rennono.inucar.feature.dossier.CheckTarget
import ru.rennono.inucar.feature.dossier.ownedDossier
import ru.rennono.inucar.feature.dossier.textAt

private suspend fun isCheckTargetOwned(
    target: CheckTarget,
    owned: Boolean,
    checkedVehicle: Vehicle?,
    local: LocalRecords,
): Boolean = when {
    // Targets not marked owned need no match.
    !owned -> true
    checkedVehicle != null -> {
        // The VIN and plate come from the stored vehicle record, not from the passed object. A
        // missing record or info gives null, which never equals the non-null target.
        local
            .get("vehicle", checkedVehicle.id)
            ?.toVehicle()
            ?.info
            ?.let { info ->
                garageOwnedCheckTarget(
                    vin = info.vin.orEmpty(),
                    plate = info.plate,
                )
            } == target
    }
    else -> {
        // With no vehicle, the VIN is read from the stored dossier header and no plate is used. A
        // failure at any step leaves an empty VIN.
        garageOwnedCheckTarget(
            vin = local
                .get("dossier", RecordKinds.headerId("dossier"))
                ?.payload
                ?.let { payload -> ownedDossier(payload)?.let { dossier -> textAt(dossier, "vin") } }
                .orEmpty(),
            plate = null,
        ) == target
    }
}

/*
 * Passes every garage argument to refreshPassport unchanged. It renames vinGeneration to
 * vinGenerationAtStart.
 */
package ru.rennono.inucar.ui

import android.content.Context
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

private suspend fun refreshPassportFromGarage(
    vehicle: Vehicle,
    dossierFixture: Boolean,
    scope: WiringScope,
    model: InUCarViewModel,
    records: LocalRecords,
    lookupVin: String,
    context: Context,
    passportOnline: Boolean,
    vinGeneration: String,
) {
    // allowForeign is fixed to true here, so garage callers cannot turn it off.
    refreshPassport(
        vehicle = vehicle,
        dossierFixture = dossierFixture,
        scope = scope,
        model = model,
        records = records,
        lookupVin = lookupVin,
        context = context,
        passportOnline = passportOnline,
        vinGenerationAtStart = vinGeneration,
        allowForeign = true,
    )
}

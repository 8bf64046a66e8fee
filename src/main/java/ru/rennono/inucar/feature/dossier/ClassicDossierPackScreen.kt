/*
 * Chooses between two dossier pages. In pack mode every pack argument goes to PackClassicDossier
 * and nothing else runs. Otherwise the classic page gets the dossier together with a freshness
 * check built here. That check reads the latest dossier, vehicle and pack vehicle through
 * updated-state holders, so a single remembered lambda keeps seeing new arguments without being
 * rebuilt.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.MarketSubject

@Composable
internal fun ClassicDossierScreen(
    dossier: JsonObject?,
    vehicle: VehicleInfo?,
    title: Int,
    offline: Boolean,
    showRussianServices: Boolean,
    packMode: Boolean,
    local: LocalRecords = LocalRecords.DEFAULT,
    marketSubject: MarketSubject? = null,
    packVehicle: PackPlateVehicle? = null,
    recheckKey: String = "",
    recheckActive: Boolean = false,
    manualFixture: String? = null,
    packRoot: String? = null,
    packSourceKey: String? = null,
    packCheckFactory: suspend (PackPlateVehicle, String, String, String) -> PackCheckResult = ::fakePackCheck,
    onRecheckFinished: (String, String, Boolean) -> Unit = { _, _, _ -> },
    onOpenGarage: () -> Unit = {},
    onBack: () -> Unit,
) {
    if (packMode) {
        PackClassicDossier(
            dossier = dossier,
            packVehicle = packVehicle,
            local = local,
            recheckKey = recheckKey,
            recheckActive = recheckActive,
            manualFixture = manualFixture,
            sourceKey = packSourceKey,
            checkFactory = packCheckFactory,
            onFinished = onRecheckFinished,
            onOpenGarage = onOpenGarage,
            onBack = onBack,
        )
        // Returning here keeps the classic page's state holders from being set up in pack mode.
        return
    }
    val latestDossier = rememberUpdatedState(dossier)
    val currentPackVehicle = rememberUpdatedState(packVehicle)
    val latestVehicle = rememberUpdatedState(vehicle)
    // Keyed on packMode, which is always false past the return above, so the lambda is built once
    // while this branch stays in composition. It answers false when there is no dossier; otherwise
    // the dossier must pass currentVehicle and must not be expired.
    val classicIsCurrent = remember(packMode) {
        {
            latestDossier.value?.let { candidate ->
                currentVehicle(candidate, latestVehicle.value, packMode, currentPackVehicle.value) && !isExpired(candidate)
            } ?: false
        }
    }
    val effectiveVehicleId = vehicle?.id
    ClassicDossierPage(
        dossier = dossier,
        title = title,
        showRussianServices = showRussianServices,
        local = local,
        subject = marketSubject,
        vehicleId = effectiveVehicleId,
        vehicle = vehicle,
        offline = offline,
        isCurrent = classicIsCurrent,
        manualFixture = manualFixture,
        onBack = onBack,
    )
}

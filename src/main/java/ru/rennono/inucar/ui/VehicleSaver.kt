/*
 * Saves a vehicle from the edit screen. It reads the stored record's VIN fields and decides
 * whether the VIN switched to another owner VIN. It then builds a VehicleInfo from the draft and
 * before, and writes it through saveVehicle. On success it plays a confirm haptic and hands the
 * saved Vehicle to onSaved. On failure it sets a retry message id, rethrowing cancellation, and
 * busy is reset in every case.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.feature.dossier.textAt
import ru.rennono.inucar.feature.garage.normalizeOwnerPlate
import ru.rennono.inucar.feature.garage.previousFullOwnerVin
import ru.rennono.inucar.feature.garage.switchedOwnerVin

private class VehicleSaver(
    private val vehicle: Vehicle?,
    private val newVin: String,
    private val before: VehicleInfo,
    private val draft: ArrayList<String>,
    private val baseline: ArrayList<String>,
    private val local: LocalRecords,
    private val id: String,
    private val sts: String?,
    private val haptics: HapticFeedback,
    private val onSaved: (Vehicle) -> Unit,
    private val photoSha: MutableState<String?>,
    private val photoEdited: MutableState<Boolean>,
    private val error: MutableState<Int>,
    private val busy: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // A stored payload is looked up only for an existing vehicle, so for a new one every
            // stored value is null.
            val stored = vehicle?.let { local.get("vehicle", it.id) }?.payload
            val storedVin = stored?.let { textAt(it, "vin") }
            // lastFullVin is read only when textAt gives null for lastVehicleNumber.
            val storedFullVin = stored?.let { j ->
                textAt(j, "lastVehicleNumber") ?: textAt(j, "lastFullVin")
            }
            val previousOwnerVin = previousFullOwnerVin(storedVin, storedFullVin)
            // A switch requires the new VIN to differ from before.vin; switchedOwnerVin then
            // decides using the prior full VIN.
            val vinSwitch = newVin != before.vin && switchedOwnerVin(previousOwnerVin, newVin)
            // On a VIN switch, year, generation, body style, engine and mileage are cleared
            // instead of being carried over from before.
            val save = before.copy(
                plateRaw = normalizeOwnerPlate(draft[VehicleField.Plate.ordinal])
                    .takeIf { it.isNotBlank() },
                brandRaw = editedIdentity(VehicleField.Brand, before.brand, draft, baseline, vinSwitch),
                modelRaw = editedIdentity(VehicleField.Model, before.modelName, draft, baseline, vinSwitch),
                year = if (vinSwitch) null else before.year,
                generationRaw = if (vinSwitch) null else before.generation,
                bodyStyleRaw = if (vinSwitch) null else before.bodyStyleRaw,
                engineLiters = if (vinSwitch) null else before.engineLiters,
                mileageKm = if (vinSwitch) null else before.mileageKm,
                vin = newVin,
                photoSha256 = photoSha.value,
            )
            val saved = saveVehicle(local, id, save, before, isNew = vehicle == null, photoChanged = photoEdited.value, siteSTS = sts)
            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            onSaved(saved)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = R.string.garage_save_retry
        } finally {
            busy.value = false
        }
    }
}

package ru.rennono.inucar.ui.wiring

import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.service.sameVehicle

/** Вызвать [load] только если первая сохранённая машина совпадает
 *  с callback-снимком (id и VIN). Current-scope проверяется до чтения,
 *  после чтения и после загрузки. */
internal suspend fun loadCurrentServiceVin(
    local: LocalRecords,
    vehicleId: String,
    vin: String,
    isCurrent: () -> Boolean,
    load: suspend (String, String) -> Unit,
): Boolean {
    if (!isCurrent()) return false
    // Only the first stored vehicle is compared. An empty list returns false without calling load.
    val current = local.observeVehicles().first().firstOrNull() ?: return false
    if (!sameVehicle(current.id, vehicleId) || current.info.vin != vin || !isCurrent()) {
        return false
    }
    load(vehicleId, vin)
    // True only if the scope was still current after load finished.
    return isCurrent()
}

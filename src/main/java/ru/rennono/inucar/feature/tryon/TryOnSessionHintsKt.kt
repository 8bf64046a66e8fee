/*
 * Turns vehicle fields into a service hint only when both make and model normalize to non-null
 * values.
 */
@file:JvmName("TryOnSessionHintsKt")

package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.feature.service.ServiceVehicleHint

fun TryOnVehicleFields.toVehicleHint(): ServiceVehicleHint? {
    val vehicleMake = normalizeVehicleField(make)
        ?: return null
    val vehicleModel = normalizeVehicleField(model)
        ?: return null
    return ServiceVehicleHint(vehicleMake, vehicleModel)
}

/**
 * Returns the editable fields only while recognition needs confirmation or correction and those
 * fields form a valid hint; otherwise it returns null.
 */
fun TryOnVehicleReport.hintFields(): TryOnVehicleFields? =
    editableFields.takeIf {
        (status == TryOnRecognitionStatus.NeedsConfirmation ||
            status == TryOnRecognitionStatus.NeedsCorrection) &&
            it.toVehicleHint() != null
    }

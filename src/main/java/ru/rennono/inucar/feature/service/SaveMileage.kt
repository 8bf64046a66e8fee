/*
 * Saves one odometer reading under the given id as a new record in mileageList, with existing =
 * false, and has books.save apply it to the odometer through updateOdometer.
 */
package ru.rennono.inucar.feature.service

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Записать показание одометра. */
internal suspend fun saveMileage(
    books: ServiceBooks,
    id: String,
    vehicleId: String?,
    time: String,
    mileage: Int,
) = books.save(
    mileageList,
    id,
    existing = false,
    fields = buildJsonObject {
        // Снимок показания (vehicleID / markedAt / mileageKm).
        put("vehicleID", vehicleId)
        // The time string is stored exactly as passed, with no parsing here.
        put("markedAt", time)
        // The mileage value is written as an integer, unchanged.
        put("mileageKm", mileage)
    },
    updateOdometer = true,
)

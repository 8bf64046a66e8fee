package ru.rennono.inucar.feature.garage

import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Описание автомобиля для рыночной оценки. `segment` — UUID, построенный
 * по имени из JSON-тела `body()`, так что одинаковые описания дают
 * одинаковый сегмент.
 */
data class MarketSubject(
    val make: String,
    val model: String,
    val year: Int,
    val mileageKm: Int?,
    val engineLiters: Double?,
    val bodyStyle: String?,
) {
    /**
     * Changing key names or their order changes every segment UUID.
     */
    fun body(): JsonObject = buildJsonObject {
        put("make", make)
        put("model", model)
        put("year", year)
        // Null fields are omitted, not written as JSON null.
        mileageKm?.let { put("mileageKm", it) }
        engineLiters?.let { put("engineLiters", it) }
        bodyStyle?.let { put("bodyStyle", it) }
    }

    /**
     * Name-based version 3 UUID, rebuilt on every access.
     */
    val segment: String
        get() = UUID.nameUUIDFromBytes(body().toString().toByteArray(Charsets.UTF_8)).toString()
}

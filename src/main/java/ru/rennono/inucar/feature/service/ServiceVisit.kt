/*
 * Holds one service visit record and builds it from a parsed JSON object, where id and performedAt
 * are required and a missing note or place becomes an empty string.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Запись о визите в сервис. `works`/`attachments` — JSON-массивы.
 */
data class ServiceVisit(
    val id: String,
    val performedAt: Instant,
    val mileageKm: Int?,
    val works: List<String> = emptyList(),
    val note: String = "",
    val place: String = "",
    val costRubles: Int? = null,
    val attachments: List<JsonElement> = emptyList(),
) {
    companion object {
        /**
         * The !! makes this throw when id or performedAt is null; every works element must be a
         * JSON primitive, whose content becomes one string.
         */
        fun from(item: JsonObject) = ServiceVisit(
            id = item.text("id")!!,
            performedAt = item.instant("performedAt")!!,
            mileageKm = item.int("mileageKm"),
            works = item.array("works").map { it.jsonPrimitive.content },
            note = item.text("note") ?: "",
            place = item.text("place") ?: "",
            costRubles = item.int("costRubles"),
            attachments = item.array("attachments"),
        )
    }
}

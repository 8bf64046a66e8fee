package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/** Исполнитель заказ-наряда — ссылка на сотрудника (staffID) + ставка на заказе. */
fun studioReadPerformer(raw: JsonObject): StudioPerformer? = try {
    studioJson.decodeFromJsonElement(StudioPerformer.serializer(), raw)
} catch (_: IllegalArgumentException) {
    // Undecodable JSON yields null instead of throwing.
    null
}

/**
 * Запись исполнителя с сохранением прочих полей из `previous` и мержем ставки:
 * ключи новой ставки перетирают прежние ключи поля rate.
 */
fun studioPerformerJson(id: String, rate: StudioPayRate, previous: JsonObject? = null): JsonObject {
    val prev = previous ?: JsonObject(emptyMap())
    val rateJson = studioJson.encodeToJsonElement(rate).jsonObject
    // A missing or non-object rate counts as empty.
    val prevRate = prev["rate"] as? JsonObject ?: JsonObject(emptyMap())
    // Later keys win: e.g. rate {x:1,y:2} merged with {y:3} gives {x:1,y:3}.
    return JsonObject(
        prev +
            mapOf(
                "staffID" to JsonPrimitive(id),
                "rate" to JsonObject(prevRate + rateJson),
            )
    )
}

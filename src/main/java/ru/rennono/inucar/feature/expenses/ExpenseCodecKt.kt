/*
 * JSON helpers for the expense codec. The lookups return null when a value is missing or of the
 * wrong kind. vehicleId, instant and bookItem throw on invalid data instead.
 */
@file:JvmName("ExpenseCodecKt")

package ru.rennono.inucar.feature.expenses

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.Regex
import kotlin.text.RegexOption
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Pattern is 8-4-4-4-12 hex digits, case-insensitive. matches() requires the whole string to fit.
 */
internal val uuid = Regex("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)

fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Non-string primitive under [key] (number, boolean or null literal). */
fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }

fun JsonObject.obj(key: String) = this[key] as? JsonObject

/**
 * Instant.parse throws on malformed text instead of returning null.
 */
fun JsonObject.instant(key: String) = string(key)?.let(Instant::parse)

fun JsonObject.vehicleId(): String? {
    // An absent key or JSON null gives null. A non-string fails requireNotNull, and a non-UUID
    // string fails require.
    val raw = this["vehicleID"] ?: return null
    if (raw == JsonNull) return null
    return requireNotNull(string("vehicleID")).lowercase().also { require(uuid.matches(it)) }
}

/** Returns the `item` object of a record whose payload is stored under [key]. */
fun SyncRecord.bookItem(key: String): JsonObject {
    // Throws IllegalArgumentException when the payload is missing, when the payload's "key"
    // differs, or when "item" is absent.
    val payload = requireNotNull(this.payload)
    require(payload.string("key") == key)
    return requireNotNull(payload.obj("item"))
}

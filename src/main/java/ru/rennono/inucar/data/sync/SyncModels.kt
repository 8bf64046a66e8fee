/*
 * Validates and normalizes sync data: cursor strings become Long, ISO-8601 instants become epoch
 * milliseconds, and kinds and record ids are matched by regex. Parse failures surface as
 * SerializationException, and canonical gives JSON an order-independent form.
 */
package ru.rennono.inucar.data.sync

import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * At most 18 digits always fits in a Long, so toLong cannot overflow; signs and empty strings
 * fail.
 */
private val cursorFormat = Regex("[0-9]{1,18}")

internal fun String.cursorNumber(): Long {
    val raw = this
    if (!cursorFormat.matches(raw)) throw SerializationException("Invalid sync cursor")
    return raw.toLong()
}

fun String.timestamp(): Long {
    val value = this
    return try {
        Instant.parse(value).toEpochMilli()
    } catch (_: DateTimeParseException) {
        throw SerializationException("Invalid record date")
    } catch (_: ArithmeticException) {
        throw SerializationException("Invalid record date")
    }
}

val kindFormat = Regex("[a-z][a-z0-9_-]{1,31}")
val recordIdFormat =
    Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")

// Sorts object keys recursively and normalizes non-string numbers by stripping trailing zeros.
internal fun canonical(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(
        value.toSortedMap().mapValues { (_, item) -> canonical(item) },
    )
    is JsonArray -> JsonArray(value.map(::canonical))
    is JsonPrimitive -> {
        // Only unquoted primitives are treated as numbers, so 1.50 becomes 1.5 while "1.50" stays;
        // true, false and null pass through unchanged.
        val number = value.takeUnless(JsonPrimitive::isString)
            ?.contentOrNull
            ?.toBigDecimalOrNull()
        if (number != null) JsonPrimitive(number.stripTrailingZeros()) else value
    }
}

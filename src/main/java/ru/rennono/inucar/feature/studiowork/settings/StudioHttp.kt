/*
 * Readers that pull typed values out of a JsonObject by key; an absent or mistyped field gives
 * null, and for arrays an empty list.
 */
package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** Tolerant readers: a missing or mistyped field yields null instead of failing. */
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A quoted number like "5" gives null; only unquoted values that fit a Long parse.
 */
internal fun JsonObject.long_(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/**
 * Only unquoted JSON booleans parse; the string "true" gives null.
 */
internal fun JsonObject.boolean_(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

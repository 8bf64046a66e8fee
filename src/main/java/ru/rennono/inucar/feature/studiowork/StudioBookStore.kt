/*
 * Helpers for the studio book store: case-insensitive replace and remove over lists keyed by a
 * string, JSON checks for records that point at an id, and a whole-file write. The list helpers
 * return new lists and leave the receiver as it was.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Replaces the first element whose key equals the value's key ignoring case, so key "a1" replaces
 * "A1"; with no match the value is appended.
 */
internal fun <T> List<T>.replacing(value: T, key: (T) -> String): List<T> {
    val index = indexOfFirst { key(it).equals(key(value), ignoreCase = true) }
    return if (index < 0) this + value else toMutableList().also { it[index] = value }
}

internal fun <T> List<T>.removing(id: String, key: (T) -> String): List<T> {
    val updated = filterNot { key(it).equals(id, ignoreCase = true) }
    // The removal fails when no element matched; otherwise every case-insensitive match is
    // dropped.
    if (updated.size == size) throw StudioWriteException()
    return updated
}

internal fun StudioBookFile.unreadableObjects(key: String): List<JsonObject> =
    unreadable[key].orEmpty().filterIsInstance<JsonObject>()

internal fun JsonObject.references(key: String, id: String): Boolean =
    (this[key] as? JsonPrimitive)?.contentOrNull.equals(id, ignoreCase = true)

/**
 * Lowercases carID with Locale.ROOT, so ids must already be lowercase; a missing or non-primitive
 * carID never matches.
 */
internal fun JsonObject.referencesCar(ids: Set<String>): Boolean =
    (this["carID"] as? JsonPrimitive)?.contentOrNull?.lowercase(Locale.ROOT) in ids

/**
 * Only string primitives count, compared exactly; object keys, numbers and booleans never match.
 */
internal fun JsonElement.containsValue(value: String): Boolean = when (this) {
    is JsonObject -> values.any { it.containsValue(value) }
    is JsonArray -> any { it.containsValue(value) }
    is JsonPrimitive -> isString && content == value
}

// Writes to a temporary file next to the target, then moves it into place.
fun atomicWrite(file: File, bytes: ByteArray) {
    val parent = file.parentFile ?: throw StudioWriteException()
    // mkdirs returns false when the folder already exists, so only a missing non-directory fails.
    if (!parent.mkdirs() && !parent.isDirectory) throw StudioWriteException()
    val temporary = File.createTempFile("studio-", ".tmp", parent)
    try {
        FileOutputStream(temporary).use {
            it.write(bytes)
            // Forces the bytes to storage before the move makes them visible.
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    } catch (error: Throwable) {
        // On any failure the temporary file is removed and the error rethrown.
        temporary.delete()
        throw error
    }
    temporary.delete()
}

/*
 * Describes an attached file and converts it to and from a JSON object, with payload writing the
 * same keys that from reads.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class ServiceAttachment(
    val id: String,
    val fileName: String,
    val name: String,
    val kind: String,
    val size: Int,
    val addedAt: Instant
) {
    fun payload(): JsonObject = buildJsonObject {
        put("id", id)
        put("fileName", fileName)
        // The name field travels as displayName and size as byteCount, so payload and from must
        // change together.
        put("displayName", name)
        put("kind", kind)
        put("byteCount", size)
        put("addedAt", addedAt.toString())
    }

    companion object {
        /**
         * A missing id, fileName, kind or addedAt makes checkNotNull throw IllegalStateException;
         * a missing displayName becomes empty and byteCount becomes 0.
         */
        fun from(item: JsonObject): ServiceAttachment = ServiceAttachment(
            id = checkNotNull(item.text("id")),
            fileName = checkNotNull(item.text("fileName")),
            name = item.text("displayName").orEmpty(),
            kind = checkNotNull(item.text("kind")),
            size = item.int("byteCount") ?: 0,
            addedAt = checkNotNull(item.instant("addedAt"))
        )
    }
}
